package com.ixrero.mtproto.vk.objects;

import java.io.Serializable;

/**
 * Holds a session id and a counter; each sequence number is derived from the counter.
 */
public class Session implements Serializable {
    private long id;
    private int sequence;

    // confirmed messages take an odd number and advance the counter, others take the current even one
    public int getSequence(boolean confirmed) {
        return confirmed ? getNewSequence() : getOldSequence();
    }

    public int getNewSequence() {
        // With sequence = 3 this returns 7 and leaves the counter at 4. Odd results mark confirmed
        // messages.
        int seqNo = 2 * sequence + 1;
        sequence++;
        return seqNo;
    }

    public int getOldSequence() {
        // Even and does not advance the counter; with sequence = 4 it returns 8.
        return sequence*2;
    }

    public long getId() {
        return id;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setId(long id) {
        this.id = id;
    }
}
