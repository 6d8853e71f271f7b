/*
 * Event of type FORWARD_ACTION that carries the messages chosen for forwarding. The list is kept
 * as given, so later changes to it show through getForwardedMessages.
 */
package com.ixrero.vkchat.event;

import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.vk.persistence.Message;

import java.util.List;

public class OnForwardActionEvent extends Event {
    private List<Message> forwardedMessages;

    public OnForwardActionEvent(List<Message> forwardedMessages) {
        this.type = Type.FORWARD_ACTION;
        this.forwardedMessages = forwardedMessages;
    }

    public List<Message> getForwardedMessages() {
        return forwardedMessages;
    }
}
