/*
 * Tracks the incoming and outgoing messages of one MTProto session and, when polled, decides which
 * ones need acknowledging, resending or timing out. Each direction keeps a synchronized list for
 * ordered scans and a map for lookup by message id, and the add methods update both under the
 * list's lock. getActions walks both lists, advances message states, drops expired messages and
 * returns the pending work in a NetworkMessagesActions. getAttachedConfirmation claims pending
 * acknowledgements separately; a message claimed by either method is not returned again.
 */
package com.ixrero.mtproto.service.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTPSessionState {

    private static final Logger logger = LoggerFactory.getLogger(MTPSessionState.class);

    /**
     * All three intervals are in milliseconds and are compared against differences between
     * System.currentTimeMillis and Message.stateChanged.
     */
    private static final long MESSAGE_TTL = 20000;
    private static final long TO_RESEND_INTERVAL = 20000;
    private static final long TO_TIMEOUT_INTERVAL = 20000;

    public MTPState state;
    public long authKeyId;
    public long session;
    public int dcId;
    public MTProtoListener listener;

    public final List<Message> inputMessages = Collections.synchronizedList(new LinkedList<Message>());
    public final List<Message> outputMessages = Collections.synchronizedList(new LinkedList<Message>());

    public final Map<Long, Message> inputMessagesMap = Collections.synchronizedMap(new HashMap<Long, Message>());
    public final Map<Long, Message> outputMessagesMap = Collections.synchronizedMap(new HashMap<Long, Message>());

    /**
     * Add new input message to state
     * @param msg message
     */
    public void addInputMessage(Message msg) {
        // Locking the list uses the same mutex as the synchronized list itself, so the list and
        // map change together relative to the scans in getActions and getAttachedConfirmation.
        synchronized (inputMessages) {
            inputMessages.add(msg);
            inputMessagesMap.put(msg.messageId, msg);
        }
    }

    /**
     * Add new output message to state
     * @param msg message
     */
    public void addOutputMessage(Message msg) {
        synchronized (outputMessages) {
            outputMessages.add(msg);
            outputMessagesMap.put(msg.messageId, msg);
        }
    }

    /**
     * Remove input message from state
     * @param id message identifier
     */
    public void removeInputMessage(long id) {
        // Unknown ids are ignored. Message does not override equals, so the list removal matches
        // this exact instance.
        Message msg = inputMessagesMap.get(id);
        if (msg != null) {
            inputMessages.remove(msg);
            inputMessagesMap.remove(id);
        }
    }

    /**
     * Remove output message from state
     * @param id message identifier
     */
    public void removeOutputMessage(long id) {
        Message msg = outputMessagesMap.get(id);
        if (msg != null) {
            outputMessages.remove(msg);
            outputMessagesMap.remove(id);
        }
    }

    public NetworkMessagesActions getActions() {
        logger.debug("actions stats: output_messages={}, input_messages={}", outputMessages.size(), inputMessages.size());

        Iterator<Message> iter;

        NetworkMessagesActions actions = new NetworkMessagesActions();
        actions.needConfirmation = new ArrayList<>();
        actions.needResend = new ArrayList<>();
        actions.needTimeout = new ArrayList<>();

        long now = System.currentTimeMillis();

        // Iterating a synchronized list requires holding its lock, and the block also keeps
        // iter.remove and the map removal together.
        synchronized (inputMessages) {
            for (iter = inputMessages.iterator(); iter.hasNext(); ) {
                Message msg = iter.next();
                switch (msg.getState()) {
                    case INIT:
                        break;
                    // The message is claimed for acknowledgement and switched to CONFIRMED in one
                    // step, so the next call does not list it again; INIT and any waiting states
                    // are left unchanged.
                    case NEED_CONFIRMATION:
                        logger.debug("message {} need confirmation... added", msg.messageId);
                        msg.setState(NetworkMessageState.CONFIRMED);
                        actions.needConfirmation.add(msg);
                        break;
                    case CONFIRMED:
                    case NON_CONFIRMED:
                        // Example: a message confirmed at t=0 is removed on the first call made
                        // after t=20,000 ms; at exactly 20,000 ms it stays, because the comparison
                        // is strict.
                        if (now - msg.stateChanged > MESSAGE_TTL) {
                            logger.debug("message {} expired... deleted", msg.messageId);
                            inputMessagesMap.remove(msg.messageId);
                            iter.remove();
                        }
                        break;
                }
            }
        }

        synchronized (outputMessages) {
            for (iter = outputMessages.iterator(); iter.hasNext(); ) {
                Message msg = iter.next();
                switch (msg.getState()) {
                    case INIT:
                        break;
                    case NEED_CONFIRMATION:
                        break;
                    case CONFIRMED:
                        if (now - msg.stateChanged > MESSAGE_TTL) {
                            logger.debug("output message {} expired... deleted", msg.messageId);
                            outputMessagesMap.remove(msg.messageId);
                            iter.remove();
                        }
                        break;
                    case NON_CONFIRMED:
                        if (now - msg.stateChanged > MESSAGE_TTL) {
                            logger.debug("output message {} expired... deleted", msg.messageId);
                            outputMessagesMap.remove(msg.messageId);
                            iter.remove();
                        }
                        break;
                    case WAIT_CONFIRMATION:
                        // setState restamps stateChanged, so each stage waits its own interval: a
                        // message waiting from t=0 is marked for resend after 20 s, for timeout
                        // after another 20 s, and removed 20 s after that, each on the first call
                        // past the mark.
                        if (now - msg.stateChanged > TO_RESEND_INTERVAL) {
                            logger.debug("message {} expired resend timeout... resended", msg.messageId);
                            msg.setState(NetworkMessageState.WAIT_CONFIRMATION_RESENDED);
                            actions.needResend.add(msg);
                        }
                        break;
                    case WAIT_CONFIRMATION_RESENDED:
                        if (now - msg.stateChanged > TO_TIMEOUT_INTERVAL) {
                            // The message stays in the list in WAIT_CONFIRMATION_TIMEOUT until its
                            // TTL passes, and only then is it removed.
                            msg.setState(NetworkMessageState.WAIT_CONFIRMATION_TIMEOUT);
                            actions.needTimeout.add(msg);
                        }
                        break;
                    case WAIT_CONFIRMATION_TIMEOUT:
                        if (now - msg.stateChanged > MESSAGE_TTL) {
                            logger.debug("output message {} expired... deleted", msg.messageId);
                            outputMessagesMap.remove(msg.messageId);
                            iter.remove();
                        }
                        break;
                }
            }
        }

        return actions;
    }

    /**
     * Applies the same claiming rule as the input NEED_CONFIRMATION branch of getActions, but
     * without expiry; messages claimed here are skipped by getActions, and the reverse also holds.
     */
    public List<Message> getAttachedConfirmation() {
        List<Message> ack = new ArrayList<>();
        synchronized (inputMessages) {
            for (Message msg : inputMessages) {
                switch (msg.getState()) {
                    case NEED_CONFIRMATION:
                        logger.debug("message {} added to attached confirmation", msg.messageId);
                        msg.setState(NetworkMessageState.CONFIRMED);
                        ack.add(msg);
                        break;
                }
            }
        }
        return ack;
    }

}
