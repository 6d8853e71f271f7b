/*
 * Tests text messages between a freshly signed-in client and OtherUser connections: receiving and
 * sending, loading older history with read marks, reading a group chat, and forwarding and
 * deleting. The static helpers waitFor, waitForCount, dialogWith and text poll with a 20 second
 * limit or read cursor rows; MediaTest uses them too. The bus Recorder is registered for three
 * event types on the UI thread only inside the tests that need it, and unregistered after every
 * test.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Texts both ways, older history and read marks, forwarding and deleting, through the dialogs and
 * client.messages as the conversation screen calls them; the other side is a bare connection.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * One listener instance, so that unregister removes the same object register added.
     */
    private final Recorder bus = new Recorder();
    private final Event.Type[] busTypes = {Event.Type.NEW_INPUT_MESSAGE, Event.Type.DIALOGS_DATA_CHANGED, Event.Type.MESSAGES_UPDATES};

    @After
    public void unregister() {
        GlobalEventManager.unregister(bus, busTypes);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(Recorder.until(condition, 20000));
    }

    static void waitForCount(final Dialog dialog, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.getCursor().getCount() == count;
            }
        });
    }

    /** The dialog with a user, once a message from there has made it listed. */
    static Dialog dialogWith(final TelegramClient client, int userId) throws Exception {
        final Peer peer = new Peer(Peer.Type.USER, userId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : client.dialogs.getDialogs()) {
                    if (dialog.getPeer().equals(peer)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // getDialog is called only once the peer appears in getDialogs, so the dialog returned is
        // one the list already holds.
        return client.dialogs.getDialog(peer);
    }

    static String text(Dialog dialog, int position) {
        // Position 0 is the oldest row: the tests find the first message received at 0 and the
        // latest one last.
        return dialog.getCursor().getObjectAtPosition(position).getContent().getMessage();
    }

    @Test
    public void textsGoBothWays() throws Exception {
        TelegramClient client = TestApp.client();
        int me = TestApp.signIn(TestApp.newPhone());
        OtherUser other = new OtherUser(TestApp.newPhone());
        // Registered before the other user sends, so the NEW_INPUT_MESSAGE for that text is
        // collected.
        GlobalEventManager.register(bus, ThreadType.UI, busTypes);

        int id = other.sendText(me, "Hello app").getInt("id");
        Event.OnNewInputMessage received = bus.await(Event.Type.NEW_INPUT_MESSAGE);
        assertEquals("Hello app", received.getMessage().getContent().getMessage());
        // The received message carries the id the server gave the sent text.
        assertEquals(Integer.valueOf(id), received.getMessage().getMessageId());
        assertNotNull(bus.await(Event.Type.DIALOGS_DATA_CHANGED));
        Peer peer = new Peer(Peer.Type.USER, other.id);
        assertEquals(peer, client.dialogs.getDialogs().get(0).getPeer());
        // A user known only from an incoming message is stored with type FOREIGN.
        assertEquals(User.Type.FOREIGN, client.users.getUser(other.id).getType());

        final Dialog dialog = client.dialogs.getDialog(peer);
        // The dialog's subscriber, told that the send succeeded, reads the row back at once.
        final List<Message.State> stored = new ArrayList<>();
        dialog.setSubscriber(Subscriber.in(new EventDispatcher() {
            @Override
            public void dispatch(Event event) {
                // Skips events until the top message has a server id, and records only once, so
                // stored holds the states read back at the first event after confirmation.
                if (dialog.getTopMessage().getMessage().getMessageId() == null || !stored.isEmpty()) {
                    return;
                }
                dialog.refresh();
                for (int i = 0; i < dialog.getCursor().getCount(); i++) {
                    if ("Hi other".equals(text(dialog, i))) {
                        stored.add(dialog.getCursor().getObjectAtPosition(i).getState());
                    }
                }
            }
        }));
        dialog.sendText("Hi other");
        TLObject sent = other.await("updateNewMessage").getObject("message");
        assertEquals("Hi other", sent.getString("message"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the state, not just the id, so the id check that follows compares a
                // confirmed row.
                return dialog.getTopMessage().getMessage().getState() == Message.State.OUTPUT_UNREAD;
            }
        });
        assertEquals(Integer.valueOf(sent.getInt("id")), dialog.getTopMessage().getMessage().getMessageId());
        TestApp.barrier();
        // The row read back at the first confirmed event must already show OUTPUT_UNREAD, exactly
        // once.
        assertEquals(Collections.singletonList(Message.State.OUTPUT_UNREAD), stored);

        // Both are stored, once each.
        dialog.refresh();
        assertEquals(2, dialog.getCursor().getCount());
        // The incoming text sorts before the reply, oldest first.
        assertEquals("Hello app", text(dialog, 0));
        assertEquals("Hi other", text(dialog, 1));
        other.close();
    }

    @Test
    public void olderHistoryLoadsAndReadingReachesTheSender() throws Exception {
        TelegramClient client = TestApp.client();
        String phone = TestApp.newPhone();
        // earlier uses the same phone the app signs in with below, so the three texts sent to it
        // become the app user's older history.
        OtherUser earlier = new OtherUser(phone);
        OtherUser other = new OtherUser(TestApp.newPhone());
        for (int i = 1; i <= 3; i++) {
            other.sendText(earlier.id, "old " + i);
        }
        earlier.close();
        int me = TestApp.signIn(phone);
        int last = other.sendText(me, "new").getInt("id");

        final Dialog dialog = dialogWith(client, other.id);
        // Only the message sent after sign-in is in the cursor at first; loadMore fetches the
        // three older ones, giving four.
        assertEquals(1, dialog.getCursor().getCount());
        dialog.loadMore();
        waitForCount(dialog, 4);
        // Messages of the same second keep no order among themselves.
        assertEquals(new HashSet<>(Arrays.asList("old 1", "old 2", "old 3")),
                new HashSet<>(Arrays.asList(text(dialog, 0), text(dialog, 1), text(dialog, 2))));
        assertEquals("new", text(dialog, 3));

        // One unread message, the "new" text with id last.
        assertEquals(Integer.valueOf(1), dialog.getTopMessage().getUnread());
        // affect marks the dialog read: the sender gets updateReadMessages listing last, and the
        // top message becomes INPUT_READ with unread back at 0.
        dialog.affect();
        assertTrue(other.await("updateReadMessages").getObject("messages").getListInt().contains(last));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.getTopMessage().getUnread() == 0
                        && dialog.getTopMessage().getMessage().getState() == Message.State.INPUT_READ;
            }
        });
        other.close();
    }

    @Test
    public void aChatReadStaysReadInTheStore() throws Exception {
        TelegramClient client = TestApp.client();
        int me = TestApp.signIn(TestApp.newPhone());
        OtherUser other = new OtherUser(TestApp.newPhone());
        // The other user creates a chat that includes the app's user; the chat id comes from the
        // to_id of the message the call returns.
        int chatId = other.call(TL.makeApicall("messages.createChat").put("title", "Team").put("users", TL.makeObject("vector")
                .putListObjects(Collections.singletonList(TL.makeObject("inputUserContact").put("user_id", me)))))
                .getObject("message").getObject("to_id").getInt("chat_id");
        other.call(TL.makeApicall("messages.sendMessage").put("peer", TL.makeObject("inputPeerChat").put("chat_id", chatId))
                .put("message", "Hi all").put("random_id", Stuff.random.nextLong()));
        // The dialog is fetched before the text arrives, so the wait checks for a top message and
        // its content before comparing the text.
        final Dialog dialog = client.dialogs.getDialog(new Peer(Peer.Type.CHAT, chatId));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.getTopMessage() != null && dialog.getTopMessage().getMessage().getContent() != null
                        && "Hi all".equals(dialog.getTopMessage().getMessage().getContent().getMessage());
            }
        });

        dialog.affect();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.getTopMessage().getUnread() == 0;
            }
        });
        // Read back from the table, the chat's messages stay read.
        TestApp.barrier();
        dialog.refresh();
        // The states of every row after refresh must include INPUT_READ and no INPUT_UNREAD.
        List<Message.State> states = new ArrayList<>();
        for (int i = 0; i < dialog.getCursor().getCount(); i++) {
            states.add(dialog.getCursor().getObjectAtPosition(i).getState());
        }
        assertTrue(states.contains(Message.State.INPUT_READ));
        assertFalse(states.contains(Message.State.INPUT_UNREAD));
        other.close();
    }

    @Test
    public void forwardedAndDeletedMessages() throws Exception {
        TelegramClient client = TestApp.client();
        int me = TestApp.signIn(TestApp.newPhone());
        OtherUser other = new OtherUser(TestApp.newPhone());
        OtherUser third = new OtherUser(TestApp.newPhone());
        other.sendText(me, "one");
        other.sendText(me, "two");
        third.sendText(me, "hey");
        final Peer otherPeer = new Peer(Peer.Type.USER, other.id);
        final Dialog thirdDialog = dialogWith(client, third.id);
        final Dialog dialog = client.dialogs.getDialog(otherPeer);
        // Both texts from the other user are in its dialog, in sending order, before anything is
        // forwarded.
        assertEquals(2, dialog.getCursor().getCount());
        Message one = dialog.getCursor().getObjectAtPosition(0);
        Message two = dialog.getCursor().getObjectAtPosition(1);

        // Forwarding "one" to the third user must arrive there as messageForwarded with the
        // original sender's id and text.
        client.messages.forwardMessages(thirdDialog.getPeer(), Collections.singletonList(one));
        TLObject forwarded = third.await("updateNewMessage").getObject("message");
        assertEquals("messageForwarded", forwarded.getPredicate());
        assertEquals(other.id, forwarded.getInt("fwd_from_id"));
        assertEquals("one", forwarded.getString("message"));
        // The message joins the cursor a moment before it becomes the top one.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thirdDialog.getTopMessage().getMessage().getType() == Message.Type.FORWARDED;
            }
        });
        // Two rows in the third user's dialog: "hey" and the forwarded copy.
        assertEquals(2, thirdDialog.getCursor().getCount());

        // Registered only now, so the MESSAGES_UPDATES awaited next comes from the delete.
        GlobalEventManager.register(bus, ThreadType.UI, busTypes);
        client.messages.deleteMessages(Arrays.asList(one, two));
        assertNotNull(bus.await(Event.Type.MESSAGES_UPDATES));
        // Deleting both texts empties the dialog and removes it from the list, the server no
        // longer lists "one", and the forwarded copy stays with the third user.
        assertEquals(0, dialog.getCursor().getCount());
        for (Dialog listed : client.dialogs.getDialogs()) {
            assertFalse(listed.getPeer().equals(otherPeer));
        }
        assertFalse(TestApp.server.getMessages(me).contains(one.getMessageId()));
        assertEquals(2, thirdDialog.getCursor().getCount());
        other.close();
        third.close();
    }
}
