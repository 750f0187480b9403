/*
 * Holds one picture of a car as several image strings plus flags and an id. It is Serializable, so
 * it can be written out with standard Java serialization, and ItemCar keeps a list of these and
 * picks its cover from them.
 */
package com.stfalcon.zalraria.entity;

import java.io.Serializable;

public class CarImage implements Serializable {
    private String thumb;
    private String thumbBig;
    private String max;
    /**
     * Boxed, so it can be null as well as true or false; ItemCar.getCover counts only
     * Boolean.TRUE, so null behaves like false.
     */
    private Boolean cover;
    private boolean isNew = false;
    private String picPath;
    private int id;

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public Boolean isCover() {
        return cover;
    }

    public void setCover(Boolean cover) {
        this.cover = cover;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public String getThumbBig() {
        return thumbBig;
    }

    public void setThumbBig(String thumbBig) {
        this.thumbBig = thumbBig;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
