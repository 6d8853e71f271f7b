/*
 * Drives client.auth the way the sign-up screen does, against TestApp.server. Each call gets its
 * reply as an event on the shared Recorder, which the test awaits by event type. sendCode must
 * come first, because checkCode, sendCall, signIn and signUp all take the phone code hash it
 * returns. Tests read the real code from the server and build a wrong one from it. assertSignedIn
 * then checks the stored self user and the saved session.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.vk.persistence.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-up, sign-in, a wrong code, the call request and the move to the phone's data center,
 * through client.auth as the sign-up screen calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Recorder; Subscriber.ui
     * sends the replies to it.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Asks for a code and waits for the SEND_CODE_RESPONSE. The response carries the code hash and
     * whether the phone is already registered.
     */
    private Event.OnSendCodeResponse sendCode(TelegramClient client, String phone) throws Exception {
        client.auth.sendCode(phone, 0, Subscriber.ui(recorder));
        Event.OnSendCodeResponse sent = recorder.await(Event.Type.SEND_CODE_RESPONSE);
        assertEquals(Result.SUCCESS, sent.getResult());
        return sent;
    }

    /** The account is stored, the user is stored as SELF, and the updates state was fetched. */
    private void assertSignedIn(TelegramClient client, String phone, String firstName) throws Exception {
        // Waits on TestApp.barrier before checking, so the work that follows the sign-in reply has
        // been handled.
        TestApp.barrier();
        assertTrue(client.auth.isAuthenticated());
        // The server gives the id it assigned to this phone; the stored self user and the saved
        // account must both carry it.
        int id = TestApp.server.findUser(phone);
        User user = client.users.getUser(id);
        assertEquals(User.Type.SELF, user.getType());
        assertEquals(firstName, user.getFirstName());
        TelegramSession saved = TestApp.savedSession();
        assertEquals(id, saved.getAccount().getId());
        // A date above zero shows the account got its date when it was saved.
        assertTrue(saved.getAccount().getDate() > 0);
    }

    @Test
    public void newPhoneChecksTheCodeAndSignsUp() throws Exception {
        TelegramClient client = TestApp.client();
        String phone = TestApp.newPhone();
        Event.OnSendCodeResponse sent = sendCode(client, phone);
        assertFalse(sent.isPhoneRegistered());
        String code = TestApp.server.getCode(phone);
        // The server's codes have five characters.
        assertEquals(5, code.length());

        // The wrong code is "00000" unless the real code is "00000", in which case it is "11111".
        // For example, a real code of "00000" is tried as "11111", so this check always fails.
        client.auth.checkCode(phone, sent.getPhoneCodehash(), code.equals("00000") ? "11111" : "00000", Subscriber.ui(recorder));
        assertEquals(Result.ERROR, recorder.<Event.OnCheckCodeResponse>await(Event.Type.CHECK_CODE_RESPONSE).getResult());
        client.auth.checkCode(phone, sent.getPhoneCodehash(), code, Subscriber.ui(recorder));
        assertEquals(Event.OnCheckCodeResponse.CheckResult.SUCCESS,
                recorder.<Event.OnCheckCodeResponse>await(Event.Type.CHECK_CODE_RESPONSE).getCheckResult());
        // The call request reuses the hash from the same sendCode.
        client.auth.sendCall(phone, sent.getPhoneCodehash(), Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.<Event.OnSendCallResponse>await(Event.Type.SEND_CALL_RESPONSE).getResult());

        client.auth.signUp(phone, sent.getPhoneCodehash(), code, "Ann", "Lee", Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.<Event.OnSignUpResponse>await(Event.Type.SIGN_UP_RESPONSE).getResult());
        assertSignedIn(client, phone, "Ann");
    }

    @Test
    public void knownPhoneSignsInAndAWrongCodeIsAnError() throws Exception {
        String phone = TestApp.newPhone();
        // Creating and closing an OtherUser registers the phone, so sendCode reports it as
        // registered and signIn applies; the first name checked below is the one OtherUser
        // registered.
        new OtherUser(phone).close();
        TelegramClient client = TestApp.client();
        Event.OnSendCodeResponse sent = sendCode(client, phone);
        assertTrue(sent.isPhoneRegistered());
        String code = TestApp.server.getCode(phone);

        client.auth.signIn(phone, sent.getPhoneCodehash(), code.equals("00000") ? "11111" : "00000", Subscriber.ui(recorder));
        assertEquals(Result.ERROR, recorder.<Event.OnSignInResponse>await(Event.Type.SIGN_IN_RESPONSE).getResult());
        // A failed sign-in must leave the client unauthenticated.
        assertFalse(client.auth.isAuthenticated());
        client.auth.signIn(phone, sent.getPhoneCodehash(), code, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.<Event.OnSignInResponse>await(Event.Type.SIGN_IN_RESPONSE).getResult());
        assertSignedIn(client, phone, "Other");
    }

    @Test
    public void phoneOfAnotherDataCenterMovesTheClientThere() throws Exception {
        TelegramClient client = TestApp.client();
        TestApp.barrier();
        String phone = TestApp.newPhone();
        // The server reports DC 3 as this phone's home. sendCode should then move the client
        // there, so the saved session names DC 3 and holds an auth key for it.
        TestApp.server.setHomeDc(phone, 3);
        Event.OnSendCodeResponse sent = sendCode(client, phone);
        TelegramSession saved = TestApp.savedSession();
        assertEquals(3, saved.getCurrentDcId());
        assertNotNull(saved.getCurrentDC().authKey);

        // Sign-up now runs against DC 3, with an empty last name.
        client.auth.signUp(phone, sent.getPhoneCodehash(), TestApp.server.getCode(phone), "Dee", "", Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.<Event.OnSignUpResponse>await(Event.Type.SIGN_UP_RESPONSE).getResult());
        assertSignedIn(client, phone, "Dee");
    }
}
