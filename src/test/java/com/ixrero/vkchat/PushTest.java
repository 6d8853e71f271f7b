/*
 * Checks push handling of a signed-in client against the local test server. Signing in registers a
 * device token and logging out removes it, and a registration that gets no answer leaves no token
 * saved. Each kind of push shows a notification with its own title, text and sound, and tapping
 * one opens the matching conversation or profile. push() delivers a broadcast shaped like a GCM
 * message and returns the single notification it posts. tap() fires that notification's intent and
 * returns the activity start it caused.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.activity.DialogActivity;
import com.ixrero.vkchat.activity.SignupActivity;
import com.ixrero.vkchat.activity.UserProfileViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push registration and the notifications of pushes delivered as GCM delivers them, against the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void close() {
        // Screens opened by a test are closed afterwards, so a conversation left open cannot take
        // the next test's pushes.
        Screens.closeAll();
    }

    /** Delivers a push as GCM does (an ordered broadcast with string extras); gives what it shows. */
    private static Notification push(String kind, String locArgs, String custom, String message, String mute) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing every notification first means the count read after delivery holds only what
        // this push posted, so exactly one can be required.
        manager.cancelAll();
        // The extras mirror a GCM message: collapse_key carries the kind, loc_args the JSON array
        // of names and text, and custom the JSON of ids. The null is the receiver permission, so
        // any matching receiver gets the broadcast.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ixrero.vkchat")
                .putExtra("collapse_key", kind).putExtra("loc_args", locArgs).putExtra("custom", custom)
                .putExtra("message", message).putExtra("sound", "default").putExtra("mute", mute), null);
        // Robolectric runs the receiver on the main looper, so the looper is idled before the
        // posted notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** The screen that tapping this notification starts. */
    private static Intent tap(Notification notification) throws Exception {
        // Sending the content intent starts its activity. Robolectric only records that start, so
        // the recorded intent is what the test inspects.
        notification.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void signingInRegistersTheDeviceAndLoggingOutUnregistersIt() throws Exception {
        String phone = TestApp.newPhone();
        // Creating and closing an OtherUser with this phone registers the account first. The
        // sign-up screen below then signs in to it with the code the server issued.
        new OtherUser(phone).close();
        Screens.preload();
        TestApp.client();
        SignupActivity signup = Screens.open(SignupActivity.class, new Intent());
        ((EditText) signup.findViewById(R.id.signup_phone)).setText(phone);
        signup.findViewById(R.id.signup_nav_next).performClick();
        // The code field only appears once the phone step has been answered, hence the wait of up
        // to 5 s.
        assertTrue(Recorder.until(() -> signup.findViewById(R.id.signup_code) != null, 5000));
        ((EditText) signup.findViewById(R.id.signup_code)).setText(TestApp.server.getCode(phone));
        signup.findViewById(R.id.signup_nav_next).performClick();
        int me = TestApp.server.findUser(phone);
        // The device token reaches the server some time after the code is accepted, so the test
        // polls for up to 10 s.
        assertTrue(Recorder.until(() -> TestApp.server.getDeviceToken(me) != null, 10000));
        // the client keeps the token once the answer is in
        TestApp.barrier();
        assertTrue(TestApp.server.getDeviceToken(me).startsWith("stand-in-"));

        Recorder recorder = new Recorder();
        TestApp.client().auth.logout(Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.ON_LOGOUT_RESPONSE));
        // A successful logout must also remove the device token from the server for this user.
        assertNull(TestApp.server.getDeviceToken(me));
    }

    @Test
    public void anUnansweredRegistrationLeavesTheClientWorking() throws Exception {
        TestApp.signIn(TestApp.newPhone());
        // Naming a method in unanswered makes the server give no reply to it. The finally clears
        // the field, so later tests get replies again.
        TestApp.server.unanswered = "account.registerDevice";
        try {
            TestApp.client().settings.pushNotificationsRegister();
            // The stand-in acknowledges the call, so the client gives it up 5 s later.
            Thread.sleep(7000);
            TestApp.barrier();
            TestApp.barrier();
            // After the given-up registration, the saved session holds no token, so a call without
            // an answer stores nothing.
            assertNull(TestApp.savedSession().getToken());
        } finally {
            TestApp.server.unanswered = null;
        }
    }

    @Test
    public void eachKindOfPushShowsItsNotification() throws Exception {
        TestApp.signIn(TestApp.newPhone());
        OtherUser ann = new OtherUser(TestApp.newPhone());
        // custom is JSON whose id values are themselves strings, e.g. from_id as a quoted number,
        // matching the string-only extras of the broadcast.
        String from = "{\"from_id\":\"" + ann.id + "\",\"msg_id\":\"1\"}";
        String chat = "{\"chat_id\":\"77\"}";
        // Each row reads: kind, loc_args, custom, message, expected title, expected text. A chat
        // push shows the chat name as title and prefixes the sender to the text. CONTACT_JOINED
        // shows a fixed title.
        String[][] pushes = {
                { "MESSAGE_TEXT", "[\"Ann\",\"Hi\"]", from, "Ann: Hi", "Ann", "Hi" },
                { "MESSAGE_PHOTO", "[\"Ann\"]", from, "Ann sent you a photo", "Ann", "Ann sent you a photo" },
                { "CHAT_MESSAGE_TEXT", "[\"Ann\",\"Team\",\"Hi all\"]", chat, "Ann@Team: Hi all", "Team", "Ann: Hi all" },
                { "CHAT_ADD_YOU", "[\"Ann\",\"Team\"]", chat, "Ann invited you to Team", "Team", "Ann invited you to Team" },
                { "CONTACT_JOINED", "[\"Ann\"]", "{\"contact_id\":\"" + ann.id + "\"}", "Ann joined", "Contact joined!", "Ann joined" } };
        for (String[] p : pushes) {
            Notification shown = push(p[0], p[1], p[2], p[3], "false");
            // The kind is passed as the assertion message, so a failing row names its push.
            assertEquals(p[0], p[4], shadowOf(shown).getContentTitle());
            assertEquals(p[0], p[5], shadowOf(shown).getContentText());
            // With mute set to "false" every kind carries a sound.
            assertNotNull(p[0], shown.sound);
        }
        // The same text push with mute "true" posts a notification without a sound.
        assertNull(push("MESSAGE_TEXT", "[\"Ann\",\"Hi\"]", from, "Ann: Hi", "true").sound);
        ann.close();
    }

    @Test
    public void tappingOpensTheConversationOverAnotherOneOrTheJoinedProfile() throws Exception {
        int me = TestApp.signIn(TestApp.newPhone());
        OtherUser ann = new OtherUser(TestApp.newPhone());
        OtherUser bob = new OtherUser(TestApp.newPhone());
        ann.sendText(me, "hi");
        bob.sendText(me, "hi");
        // Both users message first, and the test waits up to 10 s until each conversation has a
        // top message. That way both peers are known locally before any push refers to them.
        assertTrue(Recorder.until(() -> TestApp.client().dialogs.getDialog(new Peer(Peer.Type.USER, bob.id)).getTopMessage() != null
                && TestApp.client().dialogs.getDialog(new Peer(Peer.Type.USER, ann.id)).getTopMessage() != null, 10000));
        Screens.preload();
        // Ann's conversation is the open screen when Bob's push arrives.
        DialogActivity chat = Screens.open(DialogActivity.class, new Intent().putExtra("PEER", new Peer(Peer.Type.USER, ann.id)));

        Intent tapped = tap(push("MESSAGE_TEXT", "[\"Bob\",\"Hi\"]", "{\"from_id\":\"" + bob.id + "\",\"msg_id\":\"1\"}", "Bob: Hi", "false"));
        assertEquals(DialogActivity.class.getName(), tapped.getComponent().getClassName());
        // FLAG_ACTIVITY_SINGLE_TOP asks that an open DialogActivity on top be reused rather than
        // stacked.
        assertTrue((tapped.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // The conversation is on top, so the system hands it the intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(chat, tapped);
        shadowOf(Looper.getMainLooper()).idle();
        // The header now names Bob. OtherUser signs up with first name "Other" and its phone as
        // last name, hence "Other " plus the phone.
        assertTrue(Screens.texts(chat.getSupportActionBar().getCustomView()).contains("Other " + bob.phone));

        tapped = tap(push("CONTACT_JOINED", "[\"Bob\"]", "{\"contact_id\":\"" + bob.id + "\"}", "Bob joined", "false"));
        // A CONTACT_JOINED push opens the profile of the joined contact instead of a conversation.
        assertEquals(UserProfileViewActivity.class.getName(), tapped.getComponent().getClassName());
        Activity profile = Screens.open(UserProfileViewActivity.class, tapped);
        // The profile may load the user over the network, so the test polls for up to 10 s until
        // the name is shown.
        assertTrue(Recorder.until(() -> Screens.texts(profile.getWindow().getDecorView()).contains("Other " + bob.phone), 10000));
        // Both extra connections are stopped so they take no pushes after this test.
        ann.close();
        bob.close();
    }
}
