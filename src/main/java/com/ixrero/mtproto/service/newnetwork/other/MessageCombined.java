/*
 * Serializable holder that bundles a message with its user, an optional chat and an unread count;
 * only the count can change after construction.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;

import java.io.Serializable;

public class MessageCombined implements Serializable {

    private final Message message;
    private final User user;
    private final Chat chat;
    /**
     * Boxed so setUnread can store null, although both constructors fill it from a plain int.
     */
    private Integer unread;

    public MessageCombined(Message message, Chat chat, User user, int unread) {
        this.message = message;
        this.user = user;
        this.chat = chat;
        this.unread = unread;
    }

    /**
     * Chat-less form: the chat stays null, so callers of getChat must handle null.
     */
    public MessageCombined(Message message, User user, int unread) {
        this.message = message;
        this.user = user;
        this.chat = null;
        this.unread = unread;
    }

    public Message getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }

    public Chat getChat() {
        return chat;
    }

    public Integer getUnread() {
        return unread;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }
}
