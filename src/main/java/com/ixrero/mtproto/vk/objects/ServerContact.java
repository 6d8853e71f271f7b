/*
 * Holds a user id and a flag marking the contact as mutual, both final.
 */
package com.ixrero.mtproto.vk.objects;

public class ServerContact {
    private final int userId;
    private final boolean mutual;

    public ServerContact(int userId, boolean mutual) {
        this.userId = userId;
        this.mutual = mutual;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isMutual() {
        return mutual;
    }
}
