/*
 * Checks how client.dialogs builds, orders and updates the dialog list, using an ORMLite database
 * and a session whose dialog list is seeded as JSON. Three messages are stored first, because the
 * session's top_message fields point at their generated DB ids. The test then builds a
 * TelegramClient and runs its calls in order: read the list, delete a top message, feed new
 * messages both unsaved and already stored, and empty a dialog. Each step depends on the state the
 * one before it left. A Counter registered on GlobalEventManager counts DIALOGS_DATA_CHANGED
 * notices so the steps can check how many notices were sent.
 */
package com.ixrero.mtproto.service.newnetwork.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.Account;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.serializable.MessageContent;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelegramDialogsServiceTest {

    /**
     * Counts every event dispatched to it. It is registered only for DIALOGS_DATA_CHANGED, so
     * changes equals the number of those notices since registration.
     */
    static class Counter implements EventDispatcher {
        int changes;

        @Override
        public void dispatch(Event event) {
            changes++;
        }
    }

    /**
     * Builds an unsaved incoming unread text message whose text is "m" plus its id. Its DB id
     * stays unset until the DAO creates the row.
     */
    private static Message message(int id, int from, Peer to, int date) {
        Message message = new Message();
        message.setMessageId(id);
        message.setFromId(from);
        message.setToId(to);
        message.setDate(date);
        message.setType(Message.Type.MESSAGE);
        message.setState(Message.State.INPUT_UNREAD);
        MessageContent content = new MessageContent();
        content.setMessage("m" + id);
        message.setContent(content);
        return message;
    }

    @Test
    public void readsBackSessionListNewestFirstAndKeepsItRightOnChanges() throws Exception {
        // OpenHelperManager counts its users, so the finally block must call releaseHelper for
        // each getHelper.
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        Counter counter = new Counter();
        Event.Type[] types = {Event.Type.DIALOGS_DATA_CHANGED};
        GlobalEventManager.register(counter, ThreadType.IN, types);
        try {
            Peer self = new Peer(Peer.Type.USER, 1);
            Peer chat = new Peer(Peer.Type.CHAT, 3);
            Peer user = new Peer(Peer.Type.USER, 5);
            // The dates are chosen so the chat's top (300) is newer than the user's top (200),
            // which decides the expected order below; the chat's older message at 100 becomes its
            // top once 11 is deleted.
            db.getMessageDAO().create(message(10, 5, chat, 100));
            Message chatTop = message(11, 5, chat, 300);
            db.getMessageDAO().create(chatTop);
            Message userTop = message(20, 5, self, 200);
            db.getMessageDAO().create(userTop);

            TelegramSession session = new TelegramSession();
            session.setAccount(new Account(1, 0));
            // top_message holds the generated DB id, not the message id. The peer 9 entry points
            // at top_message 9999, and the list read below leaves it out, so three entries give
            // two dialogs.
            session.setDialogs(new JSONArray()
                    .put(new JSONObject().put("peer_type", "USER").put("peer_id", 5).put("top_message", userTop.getDBId()).put("unread", 1))
                    .put(new JSONObject().put("peer_type", "USER").put("peer_id", 9).put("top_message", 9999).put("unread", 0))
                    .put(new JSONObject().put("peer_type", "CHAT").put("peer_id", 3).put("top_message", chatTop.getDBId()).put("unread", 2)));
            TelegramClient client = new TelegramClient(session, db);

            List<Dialog> dialogs = client.dialogs.getDialogs();
            // Newest first: the chat's top is dated 300 and the user's 200, so the chat comes
            // first.
            assertEquals(2, dialogs.size());
            assertEquals(chat, dialogs.get(0).getPeer());
            assertEquals(user, dialogs.get(1).getPeer());
            // The unread count of 2 comes from the chat's JSON entry and is read back on its top
            // message.
            assertEquals(Integer.valueOf(2), dialogs.get(0).getTopMessage().getUnread());

            // Deleting the chat's top message moves its top to the older one.
            client.dialogs.removeMessages(Collections.singletonList(11));
            // The deletion sends exactly one change notice.
            assertEquals(1, counter.changes);
            Dialog chatDialog = client.dialogs.getDialog(chat);
            // The top falls back to message 10, the only row left in the chat's cursor.
            assertEquals(Integer.valueOf(10), chatDialog.getTopMessage().getMessage().getMessageId());
            assertEquals(1, chatDialog.getCursor().getCount());
            // With the chat's top now dated 100, the user's dialog (200) moves to the top.
            assertEquals(user, client.dialogs.getDialogs().get(0).getPeer());

            // A short message arrives unsaved for a new peer: it is stored and shown once.
            Message shortMessage = message(30, 7, self, 400);
            // The sender 7 writes to self, so the message opens a dialog keyed by peer USER 7.
            client.dialogs.onNewMessage(shortMessage);
            // onNewMessage stores an unsaved message, which gives it a DB id.
            assertNotNull(shortMessage.getDBId());
            assertEquals(2, counter.changes);
            // A count of 1 shows the stored row was not added a second time.
            assertEquals(1, client.dialogs.getDialog(new Peer(Peer.Type.USER, 7)).getCursor().getCount());
            // A stored message for a new peer is shown once too.
            Message stored = message(40, 8, self, 500);
            db.getMessageDAO().create(stored);
            client.dialogs.onNewMessage(stored);
            assertEquals(1, client.dialogs.getDialog(new Peer(Peer.Type.USER, 8)).getCursor().getCount());
            // Dated 500, this dialog is now the newest.
            assertEquals(new Peer(Peer.Type.USER, 8), client.dialogs.getDialogs().get(0).getPeer());
            // So is one whose dialog is got after the row is stored and before the message is
            // passed on; a later one of the same second still joins.
            Message gotBetween = message(41, 6, self, 600);
            db.getMessageDAO().create(gotBetween);
            // The dialog is fetched after the row exists, so its cursor may already hold it;
            // onNewMessage must not add the row again.
            Dialog got = client.dialogs.getDialog(new Peer(Peer.Type.USER, 6));
            client.dialogs.onNewMessage(gotBetween);
            assertEquals(1, got.getCursor().getCount());
            Message next = message(42, 6, self, 600);
            db.getMessageDAO().create(next);
            client.dialogs.onNewMessage(next);
            // The second message shares the date 600 yet still joins, so a repeat is not detected
            // by date.
            assertEquals(2, got.getCursor().getCount());

            // Emptying a dialog drops it from the list.
            client.dialogs.removeMessages(Collections.singletonList(10));
            // The chat dialog is emptied and dropped, leaving peers 5, 7, 8 and 6; toJson writes
            // the same four entries.
            assertEquals(4, client.dialogs.getDialogs().size());
            assertEquals(4, client.dialogs.toJson().length());
        } finally {
            GlobalEventManager.unregister(counter, types);
            OpenHelperManager.releaseHelper();
        }
    }
}
