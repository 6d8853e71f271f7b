/*
 * Drives a fresh SignupActivity in each test through its phone, code and name screens by setting
 * field text and clicking the next button. Server replies arrive asynchronously, so progress is
 * checked by polling Recorder.until for views to appear or vanish, or for a toast text. Codes come
 * from TestApp.server.getCode for the phone entered. Every successful path ends in
 * assertListOpens, which follows the hand-off to the conversation list.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsMessage;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrero.vkchat.activity.DialogListActivity;
import com.ixrero.vkchat.activity.SignupActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-up screen as a user goes through it, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /**
     * Kept so that close() and the recreate test can drive the activity lifecycle.
     */
    private ActivityController<SignupActivity> controller;
    private SignupActivity signup;

    @Before
    public void open() throws Exception {
        // Preloading comes before the activity is built, and TestApp.client() makes sure a client
        // exists for the screen to use.
        Screens.preload();
        TestApp.client();
        // setup() takes the activity through create, start and resume, so its views can be found
        // at once.
        controller = Robolectric.buildActivity(SignupActivity.class).setup();
        signup = controller.get();
    }

    @After
    public void close() {
        // Destroys the activity so that the next test starts on a new screen.
        controller.pause().stop().destroy();
    }

    /**
     * The view with this id has to be on the current screen and be an EditText; otherwise the cast
     * or the call fails.
     */
    private void type(int id, String text) {
        ((EditText) signup.findViewById(id)).setText(text);
    }

    private void next() {
        signup.findViewById(R.id.signup_nav_next).performClick();
    }

    /** Enters the phone and waits for the code screen and the code the stand-in made. */
    private String enterPhone(final String phone) throws Exception {
        type(R.id.signup_phone, phone);
        next();
        // The barrier and then polling for up to 5000 ms give the send-code reply time to bring up
        // the code field.
        TestApp.barrier();
        assertTrue(Recorder.until(() -> signup.findViewById(R.id.signup_code) != null, 5000));
        return TestApp.server.getCode(phone);
    }

    /** The conversation list opens for the signed-in user. */
    private void assertListOpens() throws Exception {
        // Success means the sign-up screen finishes and has started DialogListActivity; that
        // intent is then built into a real activity, which must stay open and show its chat list.
        assertTrue(Recorder.until(() -> signup.isFinishing(), 10000));
        Intent next = shadowOf(signup).getNextStartedActivity();
        assertEquals(DialogListActivity.class.getName(), next.getComponent().getClassName());
        DialogListActivity list = Robolectric.buildActivity(DialogListActivity.class, next).setup().get();
        assertFalse(list.isFinishing());
        assertNotNull(list.findViewById(R.id.chats_list));
    }

    @Test
    public void anEmptyPhoneIsRefusedAndANewPhoneThenSignsUp() throws Exception {
        // With an empty phone field, next brings the send-code error toast and the screen stays on
        // phone entry.
        next();
        assertTrue(Recorder.until(() -> "Error sending code".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(Recorder.until(() -> signup.findViewById(R.id.signup_code) == null
                && signup.findViewById(R.id.signup_phone) != null, 5000));
        String phone = TestApp.newPhone();
        type(R.id.signup_code, enterPhone(phone));
        next();
        // A phone with no account gets the name screen after the code.
        assertTrue(Recorder.until(() -> signup.findViewById(R.id.signup_first_name) != null, 5000));
        type(R.id.signup_first_name, "Ann");
        type(R.id.signup_last_name, "Lee");
        next();
        assertListOpens();
        // The server now holds a user for this phone.
        assertNotNull(TestApp.server.findUser(phone));
    }

    @Test
    public void knownPhoneSignsInAndAWrongCodeStays() throws Exception {
        String phone = TestApp.newPhone();
        // Creating and closing an OtherUser registers the phone, so this test takes the sign-in
        // path and no name screen appears.
        new OtherUser(phone).close();
        String code = enterPhone(phone);
        // Picks a code that cannot match: 11111 if the real code is 00000, otherwise 00000.
        type(R.id.signup_code, code.equals("00000") ? "11111" : "00000");
        next();
        assertTrue(Recorder.until(() -> "Error signing in".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After a wrong code the screen stays open and starts nothing.
        assertFalse(signup.isFinishing());
        assertNull(shadowOf(signup).getNextStartedActivity());

        // The phone is entered again, and the server's current code for it then signs in.
        type(R.id.signup_code, enterPhone(phone));
        next();
        assertListOpens();
    }

    @Test
    public void smsFillsTheCodeAndTheCountdownAsksForACall() throws Exception {
        String phone = TestApp.newPhone();
        new OtherUser(phone).close();
        String code = enterPhone(phone);
        final TextView timer = (TextView) signup.findViewById(R.id.signup_code_timer);
        // The first value shown after the countdown starts is 58 s.
        assertTrue(Recorder.until(() -> timer.getText().toString().equals("We will call you in 58 s"), 5000));
        // The countdown starts at 59 s; the test lets it run from 2.
        Field seconds = SignupActivity.class.getDeclaredField("timer");
        // The private int field is set by reflection; if the field is renamed, getDeclaredField
        // throws.
        seconds.setAccessible(true);
        seconds.setInt(signup, 2);
        assertTrue(Recorder.until(() -> timer.getText().toString().equals("We will call you in 1 s"), 5000));
        assertTrue(Recorder.until(() -> timer.getText().toString().equals("We are calling you"), 5000));

        // Builds an SMS from "+phone" whose body contains the code.
        SmsMessage.SubmitPdu sms = SmsMessage.getSubmitPdu(null, "+" + phone, "Your code: " + code, false);
        // The copy starts at index 1, which leaves byte 0 at zero in front of the encoded message.
        byte[] pdu = new byte[sms.encodedMessage.length + 1];
        System.arraycopy(sms.encodedMessage, 0, pdu, 1, sms.encodedMessage.length);
        // Delivers the message under the platform's received-SMS action, with the PDU in the
        // "pdus" extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}));
        // The code field fills itself from the SMS, and the list opens without another press of
        // next.
        assertTrue(Recorder.until(() -> code.equals(((EditText) signup.findViewById(R.id.signup_code)).getText().toString()), 5000));
        assertListOpens();
    }

    /** The replies of the calls made so far are in, and no listener failed on them (EventTask logs a failure). */
    private void repliesIn() throws Exception {
        TestApp.barrier();
        // The condition is never true, so this only waits 100 ms for listeners to run before the
        // log is read.
        Recorder.until(() -> false, 100);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("exception in event listener"));
        }
    }

    @Test
    public void aNewPhoneGoesBackWhilePendingAndAfterAWrongCodeThenSignsUp() throws Exception {
        String phone = TestApp.newPhone();
        // back from the code screen before the code is sent: the late reply is let go
        type(R.id.signup_phone, phone);
        next();
        // Back is pressed while the send-code request is still pending.
        signup.onBackPressed();
        repliesIn();
        // The late reply must not open the code screen.
        assertNull(signup.findViewById(R.id.signup_code));
        String code = enterPhone(phone);

        // a wrong code, its check still pending as the name is entered: back to the code screen
        type(R.id.signup_code, code.equals("00000") ? "11111" : "00000");
        next();
        // Runs the pending fragment change, so that the name screen exists before the first name
        // is typed into it.
        signup.getSupportFragmentManager().executePendingTransactions();
        type(R.id.signup_first_name, "Ann");
        next();
        // The code check fails only after the name has been submitted, and the toast then reports
        // an incorrect code.
        assertTrue(Recorder.until(() -> "Code is incorrect".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(Recorder.until(() -> signup.findViewById(R.id.signup_first_name) == null
                && signup.findViewById(R.id.signup_code) != null, 5000));

        // back from the name screen before the code's check is answered: the late answer is let go
        type(R.id.signup_code, code);
        next();
        signup.getSupportFragmentManager().executePendingTransactions();
        // Back is pressed while the code check is still unanswered.
        signup.onBackPressed();
        repliesIn();
        // The late answer leaves the code screen in place.
        assertNotNull(signup.findViewById(R.id.signup_code));

        // the name after the code's check: a dialog stands before the screen until the sign-up ends
        next();
        repliesIn();
        type(R.id.signup_first_name, "Ann");
        type(R.id.signup_last_name, "Lee");
        next();
        // The dialog is already showing right after next, before the sign-up reply arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertListOpens();
        assertNotNull(TestApp.server.findUser(phone));
    }

    @Test
    public void aRecreatedScreenGoesOnFromThePhoneScreenWithTheNumber() throws Exception {
        String phone = TestApp.newPhone();
        new OtherUser(phone).close();
        enterPhone(phone);
        // After recreation the screen is back on phone entry with the number kept, so next has to
        // request a code again.
        controller.recreate();
        signup = controller.get();
        assertNull(signup.findViewById(R.id.signup_code));
        assertEquals(phone, ((EditText) signup.findViewById(R.id.signup_phone)).getText().toString());
        next();
        TestApp.barrier();
        assertTrue(Recorder.until(() -> signup.findViewById(R.id.signup_code) != null, 5000));
        type(R.id.signup_code, TestApp.server.getCode(phone));
        next();
        assertListOpens();
    }
}
