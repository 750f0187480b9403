/*
 * Data holder for one company, filled field by field through setters and read through getters.
 * Only getType and getServiceString work anything out. Services build up through addService in a
 * list that getServices returns as it is, so a change to that list shows in the object. The
 * counters and notification flags start at zero and false.
 */
package com.stfalcon.zalraria.entity;

import java.util.ArrayList;

/**
 * A company profile, as shown on its profile screen, on the map and in company lists. The text
 * fields are null when the company left them empty, and the company's own user account is kept
 * in profileData.
 */
public class CompanyProfileData implements ItemList {
    private int id;
    private String title;
    /**
     * -1 while the company has set no place, as the place picker (SettingLocationActivity) reads it.
     */
    private double lat = -1;
    /**
     * -1 likewise marks a longitude with no place set.
     */
    private double lng = -1;
    private String photo;
    private String address;
    private String email;
    private String phone;
    private ArrayList<String> services = new ArrayList<String>();
    private String site;
    private String info;
    private String slug;
    private boolean favorite;
    private int employeesCount;
    private int offersCount;
    private int faveThreadsCount;
    private int reviewsCount;
    private boolean ntfSos;
    private boolean ntfRepair;
    /**
     * Radius of the area the company serves, in km.
     */
    private int distance;
    /**
     * The company's own user account. It stays null until setProfileData is called.
     */
    private ProfileData profileData;

    public CompanyProfileData() {
    }

    /**
     * Lets a mixed list tell a company item from the others; this class always answers
     * TYPE_COMPANY.
     */
    @Override
    public int getType() {
        return TYPE_COMPANY;
    }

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

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Appends without checking for null or duplicates, so a title added twice is listed twice.
     */
    public void addService(String service) {
        services.add(service);
    }

    /**
     * Returns the list itself, not a copy, so adding to it has the same effect as addService.
     */
    public ArrayList<String> getServices() {
        return services;
    }

    /**
     * The service titles joined with ", ", or null when there are none, so that a row showing it
     * is hidden.
     */
    public String getServiceString() {
        // For example, the services "Tyres" and "Paint" give "Tyres, Paint", and a single service
        // is returned alone with no separator.
        if (services.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String service : services) {
            // The separator goes before every service except the first, so the text never ends
            // with a comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(service);
        }
        return sb.toString();
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getEmployeesCount() {
        return employeesCount;
    }

    public void setEmployeesCount(int employeesCount) {
        this.employeesCount = employeesCount;
    }

    public int getOffersCount() {
        return offersCount;
    }

    public void setOffersCount(int offersCount) {
        this.offersCount = offersCount;
    }

    public int getFaveThreadsCount() {
        return faveThreadsCount;
    }

    public void setFaveThreadsCount(int faveThreadsCount) {
        this.faveThreadsCount = faveThreadsCount;
    }

    public int getReviewsCount() {
        return reviewsCount;
    }

    public void setReviewsCount(int reviewsCount) {
        this.reviewsCount = reviewsCount;
    }

    public boolean isNtfSos() {
        return ntfSos;
    }

    public void setNtfSos(boolean ntfSos) {
        this.ntfSos = ntfSos;
    }

    public boolean isNtfRepair() {
        return ntfRepair;
    }

    public void setNtfRepair(boolean ntfRepair) {
        this.ntfRepair = ntfRepair;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public ProfileData getProfileData() {
        return profileData;
    }

    public void setProfileData(ProfileData profileData) {
        this.profileData = profileData;
    }
}
