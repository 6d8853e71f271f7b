/*
 * Java-serialized video record that is set field by field through setters; w and h have setters
 * only and no getters. Like Photo, its equals and hashCode depend on id alone, so several objects
 * for one server video collapse to one entry in hashed collections.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

/**
 * Serializable video: its server id and access hash, data center, size and thumbnail.
 */
public class Video implements Serializable {

    private long id;
    private long accessHash;
    private int userId;
    private int date;
    private String caption;
    private int duration;
    /**
     * An int, so it cannot hold a value above Integer.MAX_VALUE (about 2.1 billion).
     */
    private int size;
    /**
     * A single PhotoSize, unlike the list of sizes in Photo; null until set.
     */
    private PhotoSize thumb;
    private int dcId;
    private int w;
    private int h;

    public Video() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(long accessHash) {
        this.accessHash = accessHash;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public PhotoSize getThumb() {
        return thumb;
    }

    public void setThumb(PhotoSize thumb) {
        this.thumb = thumb;
    }

    public int getDcId() {
        return dcId;
    }

    public void setDcId(int dcId) {
        this.dcId = dcId;
    }

    public void setW(int w) {
        this.w = w;
    }

    public void setH(int h) {
        this.h = h;
    }

    /**
     * A video is its server id.
     */
    @Override
    public boolean equals(Object o) {
        // Same rule as Photo: the classes must match exactly and the ids must be equal; duration,
        // size, thumb and the rest do not count.
        return this == o || o != null && getClass() == o.getClass() && id == ((Video) o).id;
    }

    @Override
    public int hashCode() {
        // Xors the upper and lower halves of id, so ids that only swap halves collide:
        // 0x1_0000_0002 and 0x2_0000_0001 both hash to 3.
        return (int) (id ^ (id >>> 32));
    }
}
