/*
 * A message tracked by the session state, carrying its id, sequence number, session and payload,
 * plus a state whose change time drives resend and expiry decisions. Each call to setState
 * restamps stateChanged. updateState restamps without changing the state, and created is fixed at
 * construction.
 */
package com.ixrero.mtproto.service.network;

import com.ixrero.mtproto.schema.TLApicall;
import com.ixrero.mtproto.schema.TLMessage;
import com.ixrero.mtproto.schema.TLObject;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MTProto message
 */
public class Message {

    private static final Logger logger = LoggerFactory.getLogger(Message.class);

    public NetworkMessageState state;
    public long stateChanged;
    public long messageId;
    public int sequence;
    public long session;
    public TLMessage object;

    public long created;

    private MessageWatchListener listener;

    public Message() {
        created = System.currentTimeMillis();
        setState(NetworkMessageState.INIT);
    }

    public NetworkMessageState getState() {
        return state;
    }

    public void setState(NetworkMessageState state) {
        this.state = state;
        this.stateChanged = System.currentTimeMillis();
    }

    public void updateState() {
        this.stateChanged = System.currentTimeMillis();
    }

    public void confirm() {
        setState(NetworkMessageState.CONFIRMED);
    }

    public boolean isConfirmed() {
        // API calls always count as confirmed. A TLObject counts unless its type is listed in
        // Stuff.nonConfirmedMessages, and a null payload or any other payload does not count.
        if (object instanceof TLApicall) {
            return true;
        } else if (object instanceof TLObject) {
            TLObject obj = (TLObject) object;
            if (Stuff.nonConfirmedMessages.contains(obj.getType())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return messageId + ":" + sequence + ":" + object;
    }

}
