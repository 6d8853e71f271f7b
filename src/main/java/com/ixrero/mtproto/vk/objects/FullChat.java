/*
 * Bundles a chat's id, its participants (possibly the forbidden form), its photo and its
 * notification settings in final fields. Each value is stored as given, and no field is checked
 * for null.
 */
package com.ixrero.mtproto.vk.objects;

import com.ixrero.mtproto.vk.persistence.serializable.Photo;

public class FullChat {
    private final int id;
    private final ChatParticipants participants;
    private final Photo photo;
    private final PeerNotifySettings notifySettings;

    public FullChat(int id, ChatParticipants participants, Photo photo, PeerNotifySettings notifySettings) {
        this.id = id;
        this.participants = participants;
        this.photo = photo;
        this.notifySettings = notifySettings;
    }

    public int getId() {
        return id;
    }

    public ChatParticipants getParticipants() {
        return participants;
    }

    public Photo getPhoto() {
        return photo;
    }

    public PeerNotifySettings getNotifySettings() {
        return notifySettings;
    }
}
