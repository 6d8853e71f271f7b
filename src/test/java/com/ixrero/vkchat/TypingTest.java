/*
 * Signs a new user in, lets a second user send a message so a dialog exists, then checks typing
 * notices in both directions. It finally deletes that dialog and checks that the client's dialog
 * list, the server's history and the local history all come out empty.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.service.newnetwork.schema.TL;

import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Typing goes both ways; deleting a dialog empties its history and drops it from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class TypingTest {

    @Test
    public void typingReachesThePeerAndADeletedDialogIsGone() throws Exception {
        final TelegramClient client = TestApp.client();
        final int me = TestApp.signIn(TestApp.newPhone());
        OtherUser other = new OtherUser(TestApp.newPhone());
        other.sendText(me, "hi");
        final Dialog dialog = MessagesTest.dialogWith(client, other.id);

        client.messages.setTyping(dialog.getPeer(), true);
        assertEquals(me, other.await("updateUserTyping").getInt("user_id"));
        // The recorder is registered before the other user's setTyping call, so a TYPING event
        // that arrives quickly is not missed.
        Recorder bus = new Recorder();
        Event.Type[] busTypes = {Event.Type.TYPING};
        GlobalEventManager.register(bus, ThreadType.UI, busTypes);
        other.call(TL.makeApicall("messages.setTyping").put("peer", TL.makeObject("inputPeerContact").put("user_id", me))
                .put("typing", TL.makeObject("boolTrue")));
        assertEquals(other.id, bus.<Event.OnTypingEvent>await(Event.Type.TYPING).getUserId());
        // Unregistering keeps the recorder from catching events later in this run.
        GlobalEventManager.unregister(bus, busTypes);

        client.dialogs.deleteDialog(dialog.getPeer());
        // Deletion finishes in the background, so the test polls until the dialog list is empty.
        MessagesTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.dialogs.getDialogs().isEmpty();
            }
        });
        // This is the server side: deleteHistory took this user out of every message's audience.
        assertTrue(TestApp.server.getMessages(me).isEmpty());
        assertEquals(0, client.dialogs.getDialog(dialog.getPeer()).getCursor().getCount());
        other.close();
    }
}
