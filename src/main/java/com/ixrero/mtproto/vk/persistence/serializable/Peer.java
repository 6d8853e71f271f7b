/*
 * Refers to either a user or a chat with a single int id. toString produces the TYPE:id text that
 * PeerPersister stores and parses back. equals and hashCode use both the type and the id, so
 * USER:5 and CHAT:5 are different keys.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

public class Peer implements Serializable {

    public enum Type {
        USER, CHAT
    }

    private Type type;
    private int id;

    public Peer(Type type, int id) {
        this.type = type;
        this.id = id;
    }

    public Peer.Type getType() {
        return type;
    }

    /**
     * getUserId and getChatId both return the same id whatever the type, and both setters write
     * that same field.
     */
    public int getUserId() {
        return id;
    }

    public void setUsetId(int uid) {
        this.id = uid;
    }

    public void setChatId(int chatId) {
        this.id = chatId;
    }

    public int getChatId() {
        return id;
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Peer peer = (Peer) o;

        if (id != peer.id) return false;
        if (type != peer.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + id;
        return result;
    }
}
