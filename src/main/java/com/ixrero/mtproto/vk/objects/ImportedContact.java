/*
 * Holds a user id and a long client id for an imported contact, both final.
 */
package com.ixrero.mtproto.vk.objects;

public class ImportedContact {
    private final int userId;
    private final long clientId;

    public ImportedContact(int userId, long clientId) {
        this.userId = userId;
        this.clientId = clientId;
    }

    public int getUserId() {
        return userId;
    }

    public long getClientId() {
        return clientId;
    }
}
