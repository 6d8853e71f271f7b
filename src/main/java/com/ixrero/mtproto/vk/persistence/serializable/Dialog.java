/*
 * One conversation entry: its peer, latest message, unread count, and a user or a chat. The
 * four-argument constructor leaves chat null. Three affected-offset fields are kept along with the
 * change time. setAffectedOffset stamps that time on every call, while the confirmed offset is set
 * on its own. The object is Serializable and holds the Message, User and Chat instances directly.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;

import java.io.Serializable;

public class Dialog implements Serializable {

    private Peer peer;
    private Message topMessage;
    private int unreadCount;
    private User user; // for users
    private Chat chat; // for chats

    // Used for handle changes of dialog change...
    private int affectedOffset;
    /**
     * Wall-clock milliseconds, unlike the second-based times on Message.
     */
    private long affectChangeTime;
    /**
     * Changes only through its setter and does not update affectChangeTime.
     */
    private int confirmedAffectedOffset;


    public Dialog(Peer peer, Message topMessage, int unreadCount, User user) {
        this.peer = peer;
        this.topMessage = topMessage;
        this.unreadCount = unreadCount;
        this.user = user;
    }

    public Dialog(Peer peer, Message topMessage, int unreadCount, User user, Chat chat) {
        this.peer = peer;
        this.unreadCount = unreadCount;
        this.topMessage = topMessage;
        this.user = user;
        this.chat = chat;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    /**
     * Subtracts with no lower bound. Example: 3 unread minus an offset of 5 leaves -2.
     */
    public void decUnreadCount(int offset) {
        this.unreadCount -= offset;
    }

    public Message getTopMessage() {
        return topMessage;
    }

    public User getUser() {
        return user;
    }

    public Chat getChat() {
        return chat;
    }

    public Peer getPeer() {
        return peer;
    }

    public void setTopMessage(Message topMessage) {
        this.topMessage = topMessage;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    public int getAffectedOffset() {
        return affectedOffset;
    }

    public void setAffectedOffset(int affectedOffset) {
        this.affectedOffset = affectedOffset;
        this.affectChangeTime = System.currentTimeMillis();
    }

    public int getConfirmedAffectedOffset() {
        return confirmedAffectedOffset;
    }

    public void setConfirmedAffectedOffset(int confirmedAffectedOffset) {
        this.confirmedAffectedOffset = confirmedAffectedOffset;
    }

    public long getAffectChangeTime() {
        return affectChangeTime;
    }
}
