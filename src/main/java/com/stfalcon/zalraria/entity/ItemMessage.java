/*
 * Models a thread or post: text, location, author, media, a car, a category, visibility codes, and
 * nested comments and offers, which are themselves ItemMessage objects. Its type starts as
 * TYPE_THREAD and can be changed with setType, and toItemTalk copies part of it into an ItemTalk.
 * The media, comments and offers lists are final and handed out directly by their getters, so
 * items are added through the add methods or through the returned list.
 */
package com.stfalcon.zalraria.entity;

import com.stfalcon.zalraria.ZalraRiaApp;

import java.util.ArrayList;

public class ItemMessage implements ItemList {

    /**
     * Codes stored in visibilities; getVisibilitiesNumber adds them up.
     */
    public static final int VIS_VALUE_ME = 0;

    public static final int VIS_VALUE_COMPANY = 1;

    public static final int VIS_VALUE_EVERYONE = 2;

    public static final int VIS_VALUE_FRIENDS = 3;

    protected int id;
    protected String title;
    protected String content;
    /**
     * Kept apart from allCommentCount and from the comments list; addComments changes neither
     * count, so each one is set on its own.
     */
    protected int comment_count;
    protected int allCommentCount;
    protected String created;
    protected String longitude;
    protected String latitude;
    /**
     * Not tied to the media list size; addMedia leaves it unchanged.
     */
    protected int mediaCount;
    protected final ArrayList<ItemMedia> media = new ArrayList<>();
    protected final ArrayList<ItemComment> comments = new ArrayList<>();
    protected final ArrayList<ItemMessage> offers = new ArrayList<>();
    /**
     * Returned by getType here, but ItemTalk overrides getType to return TYPE_TALK whatever this
     * field holds.
     */
    protected int type = TYPE_THREAD;
    protected boolean toCity;
    protected String distance;
    protected String location;
    protected String slug;
    protected String threadType;
    protected boolean commentable;
    protected boolean isFavorite;
    /**
     * Also read by ItemTalk.getNewCommentsCount, which returns the same value.
     */
    protected int unreadedMsgsCount;
    /**
     * Автомобиль, который привязан к сообщению.
     */
    protected ItemCar car;
    /**
     * Автор треда и его контактные данные.
     */
    protected ProfileData author;
    /**
     * Пользователи, которым можно видеть это объявление
     */
    protected ArrayList<Integer> visibilities = new ArrayList<>();
    /**
     * Категория треда
     */
    protected KeyValue category;
    protected boolean abused;
    /**
     * ID основного треда, по которому, например, составляется
     * коммерческое предложение
     */
    protected int mainThreadId;

    /**
     * The resolved thread for mainThreadId; the two are set separately, and nothing here checks
     * that they agree.
     */
    private ItemMessage mainThread;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String cont) {
        this.content = cont;
    }

    public int getCommentCount() {
        return comment_count;
    }

    public void setCommentCount(int count) {
        this.comment_count = count;
    }

    public String getCreated() {
        return created;
    }

    /**
     * Converts the value through ZalraRiaApp.diffTime before storing it.
     */
    public void setCreatedDif(String c) {
        this.created = ZalraRiaApp.diffTime(c);
    }

    /**
     * Stores the string as given; toItemTalk uses this setter, so a value already converted by
     * setCreatedDif is not converted a second time.
     */
    public void setCreated(String s) {
        this.created = s;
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
        return mediaCount;
    }

    public void setMediaCount(int count) {
        this.mediaCount = count;
    }

    public void addMedia(ItemMedia media) {
        this.media.add(media);
    }

    public ArrayList<ItemMedia> getMedia() {
        return media;
    }

    /**
     * Appends every element of the given list in order; a null argument makes addAll throw
     * NullPointerException.
     */
    public void addComments(ArrayList<ItemComment> comments) {
        this.comments.addAll(comments);
    }

    public ArrayList<ItemComment> getComments() {
        return comments;
    }


    /**
     * Offers are stored as ItemMessage objects, so one offer can itself hold comments and offers.
     */
    public void addOffer(ItemMessage message) {
        this.offers.add(message);
    }

    public void addOffers(ArrayList<ItemMessage> comments) {
        this.offers.addAll(comments);
    }

    public ArrayList<ItemMessage> getOffers() {
        return offers;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getToCity() {
        return toCity;
    }

    public void setToCity(boolean toCity) {
        this.toCity = toCity;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getThreadType() {
        return threadType;
    }

    public void setThreadType(String threadType) {
        this.threadType = threadType;
    }


    public boolean isCommentable() {
        return commentable;
    }


    public void setCommentable(boolean commentable) {
        this.commentable = commentable;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getUnreadedMsgsCount() {
        return unreadedMsgsCount;
    }

    public void setUnreadedMsgsCount(int unreadedMsgsCount) {
        this.unreadedMsgsCount = unreadedMsgsCount;
    }


    public ItemCar getCar() {
        return car;
    }

    public void setCar(ItemCar car) {
        this.car = car;
    }


    public ProfileData getAuthor() {
        return author;
    }

    public void setAuthor(ProfileData author) {
        this.author = author;
    }

    public ArrayList<Integer> getVisibilities() {
        return visibilities;
    }

    /**
     * Replaces the list, so the caller's list becomes the one that addVisibilities appends to.
     */
    public void setVisibilities(ArrayList<Integer> visibilities) {
        this.visibilities = visibilities;
    }

    /**
     * Sums the stored codes and counts duplicates each time: VIS_VALUE_COMPANY and
     * VIS_VALUE_FRIENDS give 1 + 3 = 4, VIS_VALUE_ME adds 0, and an empty list gives 0.
     */
    public int getVisibilitiesNumber() {
        int number = 0;
        for (Integer integer : visibilities) {
            number += integer;
        }
        return number;
    }

    public void addVisibilities(int i) {
        visibilities.add(i);
    }

    public KeyValue getCategory() {
        return category;
    }

    public void setCategory(KeyValue category) {
        this.category = category;
    }

    public boolean isAbused() {
        return abused;
    }

    public void setAbused(boolean abused) {
        this.abused = abused;
    }


    /**
     * Copies only the listed scalar fields, the author reference, which is shared, not cloned,
     * and the media items. Comments, offers, car, category, visibilities, distance, location, slug
     * and counts are not copied.
     */
    public ItemTalk toItemTalk() {
        ItemTalk itemTalk = new ItemTalk();
        itemTalk.setId(id);
        // Set explicitly, though ItemTalk.getType returns TYPE_TALK regardless of this field.
        itemTalk.setType(ItemList.TYPE_TALK);
        itemTalk.setContent(content);
        itemTalk.setLongitude(longitude);
        itemTalk.setLatitude(latitude);
        itemTalk.setToCity(toCity);
        itemTalk.setAuthor(author);
        itemTalk.setCreated(created);
        itemTalk.setTitle(title);
        itemTalk.setCommentable(commentable);
        // Fills the new talk's own media list with the same ItemMedia objects, so edits to one
        // item show in both messages, while later additions to either list do not.
        itemTalk.getMedia().addAll(media);
        return itemTalk;
    }

    public void setAllCommentCount(int allCommentCount) {
        this.allCommentCount = allCommentCount;
    }

    public int getAllCommentCount() {
        return allCommentCount;
    }

    public int getMainThreadId() {
        return mainThreadId;
    }

    public void setMainThreadId(int mainThreadId) {
        this.mainThreadId = mainThreadId;
    }

    /**
     * Stores the reference as given, so the main thread is shared rather than copied.
     */
    public void setMainThread(ItemMessage mainThread) {
        this.mainThread = mainThread;
    }

    public ItemMessage getMainThread() {
        return mainThread;
    }
}
