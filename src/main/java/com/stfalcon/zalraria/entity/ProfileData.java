/*
 * Mutable bean that is filled through setters after the no-argument constructor. Each field starts
 * at its default: 0, false, null, or an empty car list. Counts such as threads, comments, friends
 * and bookmarks are stored as they are given, and nothing is computed from them.
 */
package com.stfalcon.zalraria.entity;

import java.util.ArrayList;

/**
 * A user profile as parsed from the profile, employee and user-list replies. Plain fields only, so
 * Gson can pass it between screens. A profile with a slug belongs to a company account.
 */
public class ProfileData {
    private int id;
    private String username;
    private String name;
    private String photo;
    private String bg;
    private String company_position;
    private String slug;
    /**
     * Starts as an empty list, so an object built without cars still has a list. setCars replaces
     * it.
     */
    private ArrayList<ItemCar> cars = new ArrayList<ItemCar>();
    private int threadCount;
    private int commentCount;
    private int favoritesCount;
    private int friendsCount;
    /**
     * 2 means friends, 3 an offer of friendship waiting for an answer; 0 when there is none.
     */
    private int friendshipStatus;
    private int friendshipUserFrom;
    private ProfileSettingsData settings;
    /**
     * For an employee: the company it works for.
     */
    private String companyName;
    private int bookmarkThreadCount;
    private int bookmarkCompanyCount;
    /**
     * A companion picked locally and not yet saved on the server.
     */
    private boolean isNew;

    /**
     * When Gson rebuilds the object between screens it calls this constructor. That runs the field
     * initializers, so cars is an empty list rather than null when the JSON has no cars.
     */
    public ProfileData() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getBg() {
        return bg;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public String getCompany_position() {
        return company_position;
    }

    public void setCompany_position(String company_position) {
        this.company_position = company_position;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    /**
     * Keeps the given list itself, not a copy. A null argument leaves cars null.
     */
    public void setCars(ArrayList<ItemCar> cars) {
        this.cars = cars;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public int getFriendsCount() {
        return friendsCount;
    }

    public void setFriendsCount(int friendsCount) {
        this.friendsCount = friendsCount;
    }

    public int getFriendshipStatus() {
        return friendshipStatus;
    }

    public void setFriendshipStatus(int friendshipStatus) {
        this.friendshipStatus = friendshipStatus;
    }

    public int getFriendshipUserFrom() {
        return friendshipUserFrom;
    }

    public void setFriendshipUserFrom(int friendshipUserFrom) {
        this.friendshipUserFrom = friendshipUserFrom;
    }

    public ProfileSettingsData getSettings() {
        return settings;
    }

    public void setSettings(ProfileSettingsData settings) {
        this.settings = settings;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setBookmarkThreadCount(int bookmarkThreadCount) {
        this.bookmarkThreadCount = bookmarkThreadCount;
    }

    public void setBookmarkCompanyCount(int bookmarkCompanyCount) {
        this.bookmarkCompanyCount = bookmarkCompanyCount;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
