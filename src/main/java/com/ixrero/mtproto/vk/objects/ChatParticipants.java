/*
 * Holds a chat's participant list with admin and version in final fields, or a forbidden marker
 * when no list is available.
 */
package com.ixrero.mtproto.vk.objects;

import java.util.List;

public class ChatParticipants {
    private final boolean forbidden;
    private final int chatId;
    private final int adminId;
    private final int version;
    private final List<ChatParticipant> participants;

    /**
     * Stores the given list reference as it is and marks the result as not forbidden.
     */
    public ChatParticipants(int chatId, int adminId, int version, List<ChatParticipant> participants) {
        forbidden = false;
        this.chatId = chatId;
        this.adminId = adminId;
        this.version = version;
        this.participants = participants;
    }

    /**
     * The forbidden form has zero ids and version and a null list, so callers should check
     * isForbidden before getParticipants.
     */
    public ChatParticipants() {
        forbidden = true;
        chatId = 0;
        adminId = 0;
        version = 0;
        participants = null;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    public int getChatId() {
        return chatId;
    }

    public int getAdminId() {
        return adminId;
    }

    public int getVersion() {
        return version;
    }

    public List<ChatParticipant> getParticipants() {
        return participants;
    }
}
