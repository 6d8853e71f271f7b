/*
 * Holds a blocked user's id and a date stored as an int, both final.
 */
package com.ixrero.mtproto.vk.objects;

public class ContactBlocked {
    private final int userId;
    private final int date;

    public ContactBlocked(int userId, int date) {
        this.userId = userId;
        this.date = date;
    }

    public int getUserId() {
        return userId;
    }

    public int getDate() {
        return date;
    }
}
