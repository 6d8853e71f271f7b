/*
 * One size of a photo: a type string, a FileLocation, a width and height, and either a byte size
 * or inline bytes. Which one is filled depends on the constructor used; the other stays null.
 * There are no setters, and getBytes returns the stored array itself.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

public class PhotoSize implements Serializable {

    private String type;
    private FileLocation location;
    private int w;
    private int h;
    private Integer size;
    private byte[] bytes;

    public PhotoSize(String type, FileLocation location, int w, int h, Integer size) {
        this.type = type;
        this.location = location;
        this.w = w;
        this.h = h;
        this.size = size;
    }

    public PhotoSize(String type, FileLocation location, int w, int h, byte[] bytes) {
        this.location = location;
        this.type = type;
        this.w = w;
        this.h = h;
        this.bytes = bytes;
    }

    public String getType() {
        return type;
    }

    public FileLocation getLocation() {
        return location;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public Integer getSize() {
        return size;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
