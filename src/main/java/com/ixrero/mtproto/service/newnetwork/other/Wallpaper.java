/*
 * An immutable value with two shapes, chosen by constructor. The first keeps a list of PhotoSize
 * entries and sets bgColor to 0. The second keeps a bgColor and leaves the size list null.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import com.ixrero.mtproto.vk.persistence.serializable.PhotoSize;

import java.util.List;

/**
 * A server wallpaper: a picture in several sizes, or a solid colour.
 */
public class Wallpaper {
    private final int id;
    private final String title;
    private final int color;
    private final int bgColor;
    private final List<PhotoSize> sizes;

    public Wallpaper(int id, String title, int color, List<PhotoSize> sizes) {
        this.id = id;
        this.title = title;
        this.color = color;
        this.bgColor = 0;
        this.sizes = sizes;
    }

    /**
     * bgColor comes before color in this signature, and a null sizes list marks this form.
     */
    public Wallpaper(int id, String title, int bgColor, int color) {
        this.id = id;
        this.title = title;
        this.color = color;
        this.bgColor = bgColor;
        this.sizes = null;
    }
}
