package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A seq gap, and a start with a new session, make the client ask updates.getDifference; what it
 * gets lands in the dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    private static String topText(TelegramClient client) {
        // Index 0 is the top dialog; this test has only one.
        return client.dialogs.getDialogs().get(0).getTopMessage().getMessage().getContent().getMessage();
    }

    @Test
    public void gapAndNewSessionBringTheDifference() throws Exception {
        TelegramClient client = TestApp.client();
        int me = TestApp.signIn(TestApp.newPhone());
        OtherUser other = new OtherUser(TestApp.newPhone());
        other.sendText(me, "first");
        Dialog dialog = MessagesTest.dialogWith(client, other.id);

        // The next push comes with seq + 2: the client drops it and asks for the difference.
        TestApp.server.skipSeq(me);
        other.sendText(me, "second");
        // Two messages only if the difference brought "second", the update dropped for the gap.
        MessagesTest.waitForCount(dialog, 2);
        // The message is listed a moment before it becomes the top one.
        assertTrue(Recorder.until(() -> "second".equals(dialog.getTopMessage().getMessage().getContent().getMessage()), 10000));
        other.sendText(me, "third");
        MessagesTest.waitForCount(dialog, 3);

        // Away while a message comes; back with a new session id.
        TestApp.savedSession();
        TestApp.stop();
        // Sent while no client runs, so only getDifference can bring it.
        other.sendText(me, "while away");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "session.json");
        JSONObject session = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Same auth key and pts, new session_id: the start treats it as a new session and asks for
        // the difference.
        Files.write(file.toPath(), session.put("session_id", Stuff.random.nextLong()).toString().getBytes(StandardCharsets.UTF_8));
        // No new onCreate here, so the server, auth key and session.json stay as written above.
        TelegramInstance.init(RuntimeEnvironment.getApplication());
        final TelegramClient restarted = TestApp.client();
        MessagesTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !restarted.dialogs.getDialogs().isEmpty() && "while away".equals(topText(restarted));
            }
        });
        // first, second, third and while away.
        assertEquals(4, MessagesTest.dialogWith(restarted, other.id).getCursor().getCount());
        other.close();
    }
}
