package com.ixrero.vkchat.adapter.menu;

/**
 * One entry of a popup list: the shown title, a tag telling the action and a value for it.
 */
public class PopupMenuItem {
    public int tag;
    /**
     * Not set by the constructor, so it stays 0 until assigned.
     */
    public int meta;
    private final String title;

    public PopupMenuItem(String title, int tag) {
        this.title = title;
        this.tag = tag;
    }

    @Override
    public String toString() {
        // The title is returned, so a list that shows items by toString displays it.
        return title;
    }
}
