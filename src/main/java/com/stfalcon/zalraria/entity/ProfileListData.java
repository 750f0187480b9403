/*
 * Holds one row of profile data: either a label and value assigned to a section, optionally
 * flagged as a link, or a latitude and longitude pair.
 */
package com.stfalcon.zalraria.entity;

public class ProfileListData {

    public static final int FIRST_SECTION = 1;
    public static final int SECOND_SECTION = 2;
    private String label;
    private String value;
    private int section;
    /**
     * Set only by the four-argument constructor and has no setter, so it stays false for rows
     * built any other way.
     */
    private boolean isLink = false;
    /**
     * Boxed, so they are null for rows built from a label and value.
     */
    private Double lat, lon;

    /**
     * Leaves label and value null and section 0, which matches neither FIRST_SECTION nor
     * SECOND_SECTION.
     */
    public ProfileListData(Double lat, Double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public ProfileListData(String label, String value, int section) {
        this.label = label;
        this.value = value;
        this.section = section;
    }

    public ProfileListData(String label, String value, int section, boolean isLink) {
        this.label = label;
        this.value = value;
        this.section = section;
        this.isLink = isLink;
    }

    public boolean isLink() {
        return isLink;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String s) {
        label = s;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String s) {
        value = s;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

}
