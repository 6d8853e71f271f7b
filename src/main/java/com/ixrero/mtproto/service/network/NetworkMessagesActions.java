/*
 * Three result lists from getActions: messages to acknowledge, to resend, or to time out.
 */
package com.ixrero.mtproto.service.network;

import java.util.List;

public class NetworkMessagesActions {
    public List<Message> needConfirmation;
    public List<Message> needResend;
    public List<Message> needTimeout;
}
