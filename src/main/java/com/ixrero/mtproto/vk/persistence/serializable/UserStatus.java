/*
 * A user's status as a kind plus one int. The expires and wasOnline accessors read and write that
 * same value, so whichever setter was called last decides what both getters return. toString maps
 * each kind to a fixed label.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

public class UserStatus implements Serializable {

    public enum Status {
        EMPTY,
        ONLINE,
        OFFLINE,
    }

    private Status type;
    private int value;

    public Status getType() {
        return type;
    }

    public void setType(Status type) {
        this.type = type;
    }

    public int getExpires() {
        return value;
    }

    public void setExpires(int value) {
        this.value = value;
    }

    public int getWasOnline() {
        return value;
    }

    public void setWasOnline(int value) {
        this.value = value;
    }

    public String toString() {
        String desc = "Unknown";
        // desc stays "Unknown" only for a constant without a case; all three current constants
        // have one. A null type makes this switch throw NullPointerException.
        switch (type) {
            case EMPTY:
                desc = "No status";
                break;
            case ONLINE:
                desc = "Online";
                break;
            case OFFLINE:
                desc = "Offline";
                break;
        }
        return desc;
    }
}
