/*
 * Java-serialized photo record filled through setters. Its identity rests on the id alone, so two
 * Photo objects with the same id but different sizes or captions are equal and hash alike, which
 * decides how photos behave in sets and as map keys.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable photo: its server id and access hash, who sent it when, and its sizes.
 */
public class Photo implements Serializable {

    private long id;
    private long accessHash;
    private int userId;
    private int date;
    private String caption;
    private GeoPoint geoPoint;
    /**
     * The setter stores the list it is given without copying it; null until set.
     */
    private List<PhotoSize> sizes;

    public Photo() {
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

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public List<PhotoSize> getSizes() {
        return sizes;
    }

    public void setSizes(List<PhotoSize> sizes) {
        this.sizes = sizes;
    }

    /**
     * A photo is its server id.
     */
    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so an instance of a subclass never equals a Photo;
        // accessHash and all other fields are ignored.
        return this == o || o != null && getClass() == o.getClass() && id == ((Photo) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits: for id 0x1_0000_0002 the high word 1 xor the low word
        // 2 gives 3.
        return (int) (id ^ (id >>> 32));
    }
}
