/*
 * Keeps the account's stored update state (pts, seq and date) in step with the server and routes
 * incoming update objects to the client's user, chat, message and dialog handlers. onUpdate
 * dispatches each incoming container by its predicate, and containers that carry a seq are first
 * passed through the seq checks. Those checks accept only the next seq in order; on a gap they
 * drop the container and request updates.getDifference. processDelta applies a difference result
 * and saves its state, and requestGetDifference repeats while the server answers with slices. In
 * every container that carries them, users and chats are applied before the messages and updates
 * that may refer to them, and every process* state check runs while holding the session's lock.
 */
package com.ixrero.mtproto.service.newnetwork.service;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.OnDoneListener;
import com.ixrero.mtproto.engine.OnSuccessListener;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.Account;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.other.RPCResult;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.UserStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramUpdatesService {

    private static final Logger logger = LoggerFactory.getLogger(TelegramUpdatesService.class);
    /**
     * Supplies the users, chats, messages and dialogs handlers that updates are forwarded to, and
     * submits the state and difference API calls.
     */
    private final TelegramClient client;
    /**
     * Holds the Account whose pts, seq, date and unread count are the state every method here
     * reads and writes; the session object also serves as the lock for the check-and-set methods.
     */
    private final TelegramSession session;
    /**
     * Used only by the user status, name and photo updates, which edit users already in the local
     * store.
     */
    private final DatabaseHelper database;

    public TelegramUpdatesService(TelegramClient client, TelegramSession session, DatabaseHelper database) {
        this.client = client;
        this.session = session;
        this.database = database;
    }

    /**
     * Writes the pts carried by a single update as received, with no comparison against the stored
     * value and without taking the session lock itself.
     */
    private void updatePts(int newPts) {
        session.getAccount().setPts(newPts);
    }

    /**
     * Example with stored seq 5: new seq 6 is stored and accepted; new seq 5 or lower is rejected
     * as already seen; new seq 8 leaves a gap of 3, so it is rejected and a difference is
     * requested. A seq of 0 is accepted without touching the stored value, so callers still apply
     * the content and any pts or date.
     */
    private boolean updateSeq(int newSeq) {
        boolean accepted = true;
        Account account = session.getAccount();
        int oldSeq = account.getSeq();
        logger.debug("update seq: stored seq {}, new seq {}", oldSeq, newSeq);
        if (newSeq != 0) {
            if (newSeq <= oldSeq) {
                logger.debug("update alteady taken, skip");
                accepted = false;
            } else if ((newSeq - oldSeq) > 1) {
                logger.debug("lost updates! skip and force get difference...");
                requestGetDifference();
                accepted = false;
            } else {
                logger.debug("regular update");
                account.setSeq(newSeq);
            }
        }
        return accepted;
    }

    /**
     * Checks a combined container covering startSeq to seq. Example with stored seq 5: startSeq 6
     * and seq 9 gives 6 - 5 = 1, so it is accepted and 9 is stored. startSeq 7 leaves a gap, so it
     * is rejected and a difference is requested. Seq 5 or lower is rejected as already taken, and
     * seq 0 is accepted without storing anything.
     */
    public boolean updateSeq(int startSeq, int seq) {
        boolean accepted = true;
        int oldSeq = session.getAccount().getSeq();


        logger.debug("update seq combined: stored seq {}, startSeq {}, new seq {}", oldSeq, startSeq, seq);

        if (seq != 0) {
            if (seq <= oldSeq) {
                logger.debug("update already taken, skip");
                accepted = false;
            } else {
                if (startSeq - oldSeq > 1) {
                    logger.debug("lost updates! skip and force get difference...");
                    accepted = false;
                    requestGetDifference();

                } else {
                    session.getAccount().setSeq(seq);
                }

            }
        }
        return accepted;
    }

    /**
     * Stores pts only when the seq is accepted, so a duplicate or out-of-order container leaves
     * pts unchanged. The lock makes the check and the write one step relative to the other
     * process* methods.
     */
    public boolean processUpdatePtsSeq(int pts, int seq) {
        boolean accepted;
        synchronized (session) {

            if (updateSeq(seq)) {
                session.getAccount().setPts(pts);
                accepted = true;
            } else {
                accepted = false;
            }
        }
        return accepted;
    }

    /**
     * Same as processUpdatePtsSeq, but also stores the date, which the next getDifference request
     * sends.
     */
    public boolean processUpdatePtsSeqDate(int pts, int seq, int date) {
        boolean accepted;
        synchronized (session) {

            if (updateSeq(seq)) {
                session.getAccount().setPts(pts);
                session.getAccount().setDate(date);
                accepted = true;
            } else {
                accepted = false;
            }
        }
        return accepted;
    }

    /**
     * For containers without a pts: on an accepted seq only the date moves forward.
     */
    public boolean processUpdateSeqDate(int seq, int date) {
        boolean accepted;
        synchronized (session) {

            if (updateSeq(seq)) {
                session.getAccount().setDate(date);
                accepted = true;
            } else {
                accepted = false;
            }
        }
        return accepted;
    }


    /**
     * Accepts only a date not older than the stored one. Example with stored date 100: 100 or 150
     * is stored and accepted, while 99 is rejected and leaves the date unchanged.
     */
    public boolean processUpdateDate(int date) {
        boolean accepted;
        synchronized (session) {
            if (session.getAccount().getDate() <= date) {
                session.getAccount().setDate(date);
                accepted = true;
            } else {
                accepted = false;
            }
        }
        return accepted;
    }

    /**
     * Uses the range form of the seq check, so a combined container is judged by its first seq for
     * gaps and by its last seq for duplicates.
     */
    public boolean processUpdateSeqRangeDate(int seqStart, int seq, int date) {
        boolean accepted;
        synchronized (session) {

            if (updateSeq(seqStart, seq)) {
                session.getAccount().setDate(date);
                accepted = true;
            } else {
                accepted = false;
            }
        }
        return accepted;
    }

    /**
     * Fetches the full current state and, on success, overwrites pts, date, seq and unread count
     * together. On failure it only logs, so the stored state stays as it was.
     */
    public void requestState() {
        TLApicall apicall = TL.makeApicall("updates.getState");
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if (result.getResult() != Result.SUCCESS) {
                    logger.error("get state error: {}", result);
                } else { //save state
                    TLObject object = result.getObject();
                    session.getAccount().setState(object.getInt("pts"), object.getInt("date"), object.getInt("seq"), object.getInt("unread_count"));
                }
            }
        });
    }


    /**
     * Sends the stored pts and date so the server returns only what came after them. Because
     * processDelta saves the new state before the slice check below, each repeated call starts
     * where the previous slice ended.
     */
    public void requestGetDifference() {
        TLApicall apicall = TL.makeApicall("updates.getDifference")
                .put("pts", session.getAccount().getPts())
                .put("date", session.getAccount().getDate());
        client.submit(apicall).setOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(TLObject result) {
                // An empty difference changes nothing. A slice is applied and then followed by
                // another request, and this repeats until a full difference or an empty one
                // arrives.
                if (!result.getPredicate().equals("updates.differenceEmpty")) {
                    processDelta(result);
                    if (result.getPredicate().equals("updates.differenceSlice")) {
                        requestGetDifference();
                    }
                }
            }
        });
    }

    /**
     * Applies a difference or a slice. It expects the new_messages, other_updates, chats and users
     * lists to be present.
     */
    public void processDelta(TLObject deltaObject) {
        List<TLObject> messages = deltaObject.getObject("new_messages").getListObjects();
        List<TLObject> updates = deltaObject.getObject("other_updates").getListObjects();
        List<TLObject> chats = deltaObject.getObject("chats").getListObjects();
        List<TLObject> users = deltaObject.getObject("users").getListObjects();
        TLObject state;
        // A full difference carries its final state in "state"; any other predicate reaching here,
        // such as a slice, is read from "intermediate_state".
        if (deltaObject.getPredicate().equals("updates.difference")) {
            state = deltaObject.getObject("state");
        } else {
            state = deltaObject.getObject("intermediate_state");
        }

        // Users and chats are stored first so that the messages and updates processed next can
        // refer to them.
        for (TLObject user : users) {
            client.users.processUser(user);
        }

        for (TLObject chat : chats) {
            client.chats.processChat(chat);
        }

        for (TLObject message : messages) {
            client.messages.processMessage(message, true);
        }
        for (TLObject update : updates) {
            updateProcessing(update);
        }
        // The state is written last and unconditionally, replacing whatever pts, date or seq the
        // nested updates set along the way.
        session.getAccount().setState(state.getInt("pts"), state.getInt("date"), state.getInt("seq"), state.getInt("unread_count"));
    }

    /**
     * Routes each incoming container by predicate. Unknown predicates are only logged, and their
     * content is dropped.
     */
    public void onUpdate(TLObject update) {
        logger.debug("update processing: {}", update);
        String predicate = update.getPredicate();

        if (predicate.equals("updates")) {
            bigUpdatesProcessing(update);
        } else if (predicate.equals("updateShortMessage")) {
            shortMessageUpdatesProcessing(update);
        } else if (predicate.equals("updateShortChatMessage")) {
            shortChatMessageUpdatesProcessing(update);
        } else if (predicate.equals("updateShort")) {
            shortUpdatesProcessing(update);
        } else if (predicate.equals("updatesCombined")) {
            combinedUpdatesProcessing(update);
        } else if (predicate.equals("updatesTooLong")) {
            // The server reports that too much was missed for individual updates, so the gap is
            // filled through getDifference.
            requestGetDifference();
        } else {
            logger.warn("unknown object on updates input: {}", update);
        }
    }

    /**
     * Applies an "updates" container only if its seq passes the check. A rejected container is
     * dropped entirely, including its users and chats.
     */
    private void bigUpdatesProcessing(TLObject updatesObject) {
        logger.debug("big updates");
        List<TLObject> updates = updatesObject.getObject("updates").getListObjects();
        List<TLObject> users = updatesObject.getObject("users").getListObjects();
        List<TLObject> chats = updatesObject.getObject("chats").getListObjects();
        int date = updatesObject.getInt("date");
        int seq = updatesObject.getInt("seq");

        if (processUpdateSeqDate(seq, date)) {
            for (TLObject user : users) {
                client.users.processUser(user);
            }

            for (TLObject chat : chats) {
                client.chats.processChat(chat);
            }
            for (TLObject update : updates) {
                updateProcessing(update);
            }
        }
    }

    /**
     * A private message in compact form. It carries pts, seq and date, and the message is stored
     * only if the seq check accepts it.
     */
    private void shortMessageUpdatesProcessing(TLObject updatesObject) {
        logger.debug("updateShortMessage");
        int id = updatesObject.getInt("id");
        int fromId = updatesObject.getInt("from_id");
        String message = updatesObject.getString("message");
        int pts = updatesObject.getInt("pts");
        int date = updatesObject.getInt("date");
        int seq = updatesObject.getInt("seq");
        if (processUpdatePtsSeqDate(pts, seq, date)) {
            client.messages.processShortMessage(id, fromId, message, date);
        }
    }

    /**
     * The group-chat form of the short message, forwarded with its chat id after the same pts, seq
     * and date check.
     */
    private void shortChatMessageUpdatesProcessing(TLObject updatesObject) {
        logger.debug("updateShortChatMessage");
        int id = updatesObject.getInt("id");
        int fromId = updatesObject.getInt("from_id");
        int chatId = updatesObject.getInt("chat_id");
        String message = updatesObject.getString("message");
        int pts = updatesObject.getInt("pts");
        int seq = updatesObject.getInt("seq");
        int date = updatesObject.getInt("date");

        if (processUpdatePtsSeqDate(pts, seq, date)) {
            client.messages.processShortMessageChat(id, fromId, chatId, message, date);
        }
    }

    /**
     * Carries no seq, so no seq check runs. The date is written directly, without the lock or the
     * comparison that processUpdateDate makes, and the inner update is then applied.
     */
    private void shortUpdatesProcessing(TLObject updatesObject) {
        logger.debug("updateShort");
        TLObject update = updatesObject.getObject("update");
        int date = updatesObject.getInt("date");
        session.getAccount().setDate(date);
        updateProcessing(update);
    }

    /**
     * Like bigUpdatesProcessing, but checks the whole seq_start to seq range, so one container can
     * move the stored seq forward by more than one.
     */
    private void combinedUpdatesProcessing(TLObject updatesObject) {
        logger.debug("updatesCombined");
        List<TLObject> updates = updatesObject.getObject("updates").getListObjects();
        List<TLObject> users = updatesObject.getObject("users").getListObjects();
        List<TLObject> chats = updatesObject.getObject("chats").getListObjects();
        int date = updatesObject.getInt("date");
        int seqStart = updatesObject.getInt("seq_start");
        int seq = updatesObject.getInt("seq");
        if (processUpdateSeqRangeDate(seqStart, seq, date)) {
            for (TLObject user : users) {
                client.users.processUser(user);
            }

            for (TLObject chat : chats) {
                client.chats.processChat(chat);
            }
            for (TLObject update : updates) {
                updateProcessing(update);
            }
        }
    }


    /**
     * Applies one update taken from any container or from a difference. Updates that carry pts
     * write it through updatePts before their effect is applied, and several fire global events so
     * listeners can refresh.
     */
    private void updateProcessing(TLObject updateObject) {

        String predicate = updateObject.getPredicate();
        if (predicate.equals("updateNewMessage")) {
            logger.debug("updateNewMessage");
            int pts = updateObject.getInt("pts");
            updatePts(pts);
            client.messages.processMessage(updateObject.getObject("message"), true);

        } else if (predicate.equals("updateMessageID")) {
            logger.debug("updateMessageID");
            int messageId = updateObject.getInt("id");
            long randomId = updateObject.getLong("random_id");

        } else if (predicate.equals("updateReadMessages")) {
            // Read state is applied through the message handler, and a messages event is fired so
            // views can refresh.
            logger.debug("updateReadMessages");
            int pts = updateObject.getInt("pts");
            updatePts(pts);
            List<Integer> msgids = updateObject.getObject("messages").getListInt();
            client.messages.markRead(msgids);
            GlobalEventManager.fire(new Event.OnMessagesUpdatesEvent());
        } else if (predicate.equals("updateDeleteMessages")) {
            // Deletions go through the dialogs handler rather than the messages handler.
            logger.debug("updateDeleteMessages");
            int pts = updateObject.getInt("pts");
            updatePts(pts);
            List<Integer> msgs = updateObject.getObject("messages").getListInt();
            client.dialogs.removeMessages(msgs);
            GlobalEventManager.fire(new Event.OnMessagesUpdatesEvent());
        } else if (predicate.equals("updateRestoreMessages")) {
            logger.debug("updateRestoreMessages");
            int pts = updateObject.getInt("pts");
            updatePts(pts);
            List<Integer> msgs = updateObject.getObject("messages").getListInt();
            logger.warn("restore messages not supported");
        } else if (predicate.equals("updateUserTyping")) {
            int userId = updateObject.getInt("user_id");
            GlobalEventManager.fire(new Event.OnTypingEvent(userId));

        } else if (predicate.equals("updateChatUserTyping")) {
            int chatId = updateObject.getInt("chat_id");
            int userId = updateObject.getInt("user_id");
            GlobalEventManager.fire(new Event.OnChatTypingEvent(userId, chatId));
        } else if (predicate.equals("updateChatParticipants")) {
            // ignored

        } else if (predicate.equals("updateUserStatus")) {
            int userId = updateObject.getInt("user_id");
            TLObject userStatusObject = updateObject.getObject("status");
            RuntimeExceptionDao<User, Integer> userDAO = database.getUserDAO();
            final User user = userDAO.queryForId(userId);
            if (user != null) {
                // The raw status object is converted into the stored UserStatus form before it is
                // saved.
                UserStatus status = TLService.makeStatus(userStatusObject);
                user.setStatus(status);
                userDAO.update(user);
                GlobalEventManager.fire(new Event.OnContactsChange());
            }
        } else if (predicate.equals("updateUserName")) {
            int userId = updateObject.getInt("user_id");
            String firstName = updateObject.getString("first_name");
            String lastName = updateObject.getString("last_name");

            RuntimeExceptionDao<User, Integer> userDAO = database.getUserDAO();
            final User user = userDAO.queryForId(userId);
            if (user != null) {
                user.setFirstName(firstName);
                user.setLastName(lastName);
                userDAO.update(user);
                GlobalEventManager.fire(new Event.OnContactsChange());
            }
        } else if (predicate.equals("updateUserPhoto")) {

            int userId = updateObject.getInt("user_id");
            TLObject photo = updateObject.getObject("photo");
            RuntimeExceptionDao<User, Integer> userDAO = database.getUserDAO();
            final User user = userDAO.queryForId(userId);
            if (user != null) {
                // The raw photo object is converted into the stored profile photo form before it
                // is saved.
                user.setPhoto(TLService.makeProfilePhoto(photo));
                userDAO.update(user);
                GlobalEventManager.fire(new Event.OnContactsChange());
            }

        } else if (predicate.equals("updateContactRegistered")) {
            // Only the date is applied, and only when it is not older than the stored one. The
            // result of processUpdateDate is not checked.
            int userId = updateObject.getInt("user_id");
            int date = updateObject.getInt("date");

            processUpdateDate(date);
        } else if (predicate.equals("updateContactLink")) {
            int userId = updateObject.getInt("user_id");
            TLObject myLink = updateObject.getObject("my_link");
            TLObject foreignLink = updateObject.getObject("foreign_link");
        } else if (predicate.equals("updateActivation")) {
            int userId = updateObject.getInt("user_id");
        } else if (predicate.equals("updateNewAuthorization")) {
            // As with contact registration, only the date moves the stored state.
            long authKeyId = updateObject.getLong("auth_key_id");
            int date = updateObject.getInt("date");
            String device = updateObject.getString("device");
            String location = updateObject.getString("location");
            processUpdateDate(date);
        } else {
            logger.warn("processing update not implemented: {}", updateObject);
        }
    }

    /**
     * Applies a message returned together with pts and seq, with no date. Users and chats are
     * stored before the message, and all three are dropped if the seq check fails.
     */
    void processStatedMessage(TLObject statedMessage) {
        TLObject message = statedMessage.getObject("message");
        List<TLObject> chats = statedMessage.getObject("chats").getListObjects();
        List<TLObject> users = statedMessage.getObject("users").getListObjects();
        int pts = statedMessage.getInt("pts");
        int seq = statedMessage.getInt("seq");

        if (processUpdatePtsSeq(pts, seq)) {
            for (TLObject user : users) {
                client.users.processUser(user);
            }

            for (TLObject chat : chats) {
                client.chats.processChat(chat);
            }
            client.messages.processMessage(message, true);
        }
    }

    /**
     * The multi-message form of processStatedMessage, with the same seq check and the same order
     * of users, chats, then messages.
     */
    public void processStatedMessages(TLObject statedMessage) {
        List<TLObject> messages = statedMessage.getObject("messages").getListObjects();
        List<TLObject> chats = statedMessage.getObject("chats").getListObjects();
        List<TLObject> users = statedMessage.getObject("users").getListObjects();
        int pts = statedMessage.getInt("pts");
        int seq = statedMessage.getInt("seq");
        if (processUpdatePtsSeq(pts, seq)) {
            for (TLObject user : users) {
                client.users.processUser(user);
            }

            for (TLObject chat : chats) {
                client.chats.processChat(chat);
            }

            for (TLObject message : messages) {
                client.messages.processMessage(message, true);
            }
        }
    }
}
