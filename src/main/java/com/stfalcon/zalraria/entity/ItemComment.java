/*
 * Carries one comment: its text, timestamps, thread link, author, location, media, vote and abuse
 * counters and a status code. It reports itself as TYPE_COMMENT so that list code can handle it
 * alongside other ItemList entries.
 */
package com.stfalcon.zalraria.entity;

import com.stfalcon.zalraria.ZalraRiaApp;

import java.util.ArrayList;

public class ItemComment implements ItemList {
   /* 0 – по умолчанию; 1 – удалили полльзователи, 4 – удалили админы*/
    public static final int STATUS_VISIBLE = 0;
    public static final int STATUS_REMOVED_BY_USER = 1;
    public static final int STATUS_REMOVED_BY_ADMIN = 4;

    /**
     * Values for myVote: none, up and down; setMyVote does not check that its argument is one of
     * them.
     */
    public static final int VOTE_NONE = 0;
    public static final int VOTE_UP = 1;
    public static final int VOTE_DOWN = 2;

    private int id;
    private String content;
    private String created;
    private String updated;
    private int thread_id;
    /**
     * Defaults to "sos" until setThreadType replaces it, unlike the other string fields, which
     * start as null.
     */
    private String thread_type = "sos";
    private ProfileData author;
    private String location;
    private String latitude;
    private String longitude;

    /**
     * Set separately from the media list; neither addMedia nor getMedia reads or changes this
     * count, so the two can differ.
     */
    private int media_count;
    private int voteUp;
    private int voteDown;
    private int reviewRating;
    private int abuseCount;
    private boolean abused;
    private int myVote;
    /**
     * Final with no setter, so media can only be added through addMedia or by changing the list
     * that getMedia returns, which is this same object.
     */
    private final ArrayList<ItemMedia> media = new ArrayList<ItemMedia>();
    /**
     * Expected to hold one of the STATUS_ constants; the default 0 equals STATUS_VISIBLE.
     */
    private int status;


    public int heigt_exp = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String cont) {
        this.content = cont;
    }

    public String getCreated() {
        return created;
    }


    /**
     * Stores the result of ZalraRiaApp.diffTime rather than the raw string, so getCreated returns
     * that converted form. setUpdated, by contrast, stores its value unchanged.
     */
    public void setCreated(String c) {
        this.created = ZalraRiaApp.diffTime(c);
    }

    public void setLocation(String loc) {
        this.location = loc;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLongitude(String l) {
        this.longitude = l;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public void setLatitude(String l) {
        this.latitude = l;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public int getMediaCount() {
        return media_count;
    }

    public void setMediaCount(int count) {
        this.media_count = count;
    }


    /**
     * Appends without checking for null or duplicates and without updating media_count.
     */
    public void addMedia(ItemMedia media) {
        this.media.add(media);
    }

    public ArrayList<ItemMedia> getMedia() {
        return media;
    }

    /**
     * Always TYPE_COMMENT, whatever the fields hold.
     */
    @Override
    public int getType() {
        return ItemList.TYPE_COMMENT;
    }

    public int getThreadId() {
        return thread_id;
    }

    public void setThreadId(int thread_id) {
        this.thread_id = thread_id;
    }

    public String getThreadType() {
        return thread_type;
    }

    public void setThreadType(String type) {
        this.thread_type = type;
    }

    public ProfileData getAuthor() {
        return author;
    }

    public void setAuthor(ProfileData author) {
        this.author = author;
    }

    public int getVoteUp() {
        return voteUp;
    }

    public void setVoteUp(int voteUp) {
        this.voteUp = voteUp;
    }

    public int getVoteDown() {
        return voteDown;
    }

    public void setVoteDown(int voteDown) {
        this.voteDown = voteDown;
    }

    public int getAbuseCount() {
        return abuseCount;
    }

    public void setAbuseCount(int abuseCount) {
        this.abuseCount = abuseCount;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public boolean isAbused() {
        return abused;
    }

    public void setAbused(boolean abused) {
        this.abused = abused;
    }

    public int getMyVote() {
        return myVote;
    }

    public void setMyVote(int myVote) {
        this.myVote = myVote;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReviewRating() {
        return reviewRating;
    }

    public void setReviewRating(int reviewRating) {
        this.reviewRating = reviewRating;
    }
}
