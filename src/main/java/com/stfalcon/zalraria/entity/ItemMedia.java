/*
 * Mutable holder whose fields are set one by one after construction. Which fields hold values
 * depends on the type and on whether the item came from the server or is waiting to upload.
 * Nothing checks that they fit together, so readers look at type, and at status for a video,
 * before using img, src or url.
 */
package com.stfalcon.zalraria.entity;

/**
 * A photo or video attached to a thread, comment or message. Incoming media carry the server's
 * urls; media to upload carry their type ("image", "video" or "youtube") and in source the local
 * file path or the YouTube link.
 */
public class ItemMedia {
    private int id;
    /**
     * "image" or "video"; "youtube" for a link to upload.
     */
    private String type;
    /**
     * Full-size image url.
     */
    private String img;
    /**
     * Thumbnail url, for every type.
     */
    private String thmb;
    /**
     * "ready" or "noready" for a video.
     */
    private String status;
    /**
     * Url of a ready video.
     */
    private String src;
    /**
     * Where a ready video is hosted (e.g. "youtube"), or for an upload the local path or link.
     */
    private String source;
    /**
     * Link of a ready YouTube video.
     */
    private String url;

    /**
     * Every field stays null or 0 until its setter runs.
     */
    public ItemMedia() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getThmb() {
        return thmb;
    }

    public void setThmb(String thmb) {
        this.thmb = thmb;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
