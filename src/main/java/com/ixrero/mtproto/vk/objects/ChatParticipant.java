/*
 * Holds one chat member in final fields: the user, the user who invited them and a date stored as
 * an int.
 */
package com.ixrero.mtproto.vk.objects;

public class ChatParticipant {
    private final int userId;
    private final int inviterId;
    private final int date;

    /**
     * Arguments come in the order date, inviterId, userId, the reverse of the field order.
     */
    public ChatParticipant(int date, int inviterId, int userId) {
        this.date = date;
        this.inviterId = inviterId;
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    public int getInviterId() {
        return inviterId;
    }

    public int getDate() {
        return date;
    }
}
