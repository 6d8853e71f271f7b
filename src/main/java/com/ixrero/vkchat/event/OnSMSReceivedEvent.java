package com.ixrero.vkchat.event;

import com.ixrero.mtproto.event.Event;

/**
 * Carries the sign-in code read from an incoming SMS.
 */
public class OnSMSReceivedEvent extends Event {
    private String code;

    public OnSMSReceivedEvent(String code) {
        // Dispatchers switch on this type before casting to this class.
        this.type = Type.SMS_RECEIVED;
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
