/*
 * Targets notification settings either at a whole category (all, users or chats) or at one peer,
 * and type tells which of the two it is.
 */
package com.ixrero.mtproto.vk.objects;

import com.ixrero.mtproto.vk.persistence.serializable.Peer;

public class InputNotifyPeer {
    private final Type type;
    private final Peer peer;

    /**
     * Rejects null and PEER, so a PEER type comes only from the Peer constructor; here peer stays
     * null.
     */
    public InputNotifyPeer(Type type) {
        if (type == null || type == Type.PEER)
            throw new RuntimeException("invalid type");
        this.type = type;
        peer = null;
    }

    public InputNotifyPeer(Peer peer) {
        type = Type.PEER;
        this.peer = peer;
    }

    public Type getType() {
        return type;
    }

    public Peer getPeer() {
        return peer;
    }

    public static enum Type {
        ALL, USERS, CHATS, PEER
    }
}
