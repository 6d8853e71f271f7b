/*
 * Drives the phone-number login flow against the Telegram API. Each public method builds one TL
 * api call, submits it through the shared client and, when the asynchronous result arrives,
 * reports it to the caller's Subscriber as a matching Event. sendCode comes first, and the
 * phone_code_hash it returns is what sendCall, signIn, signUp and checkCode take as their hash. A
 * successful signIn or signUp goes through processAuthorization, which stores the user, puts a new
 * Account on the session and asks the updates service for state. isAuthenticated reads that same
 * session account, and logout clears it along with the local database and dialogs.
 */
package com.ixrero.mtproto.service.newnetwork.service;

import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.OnDoneListener;
import com.ixrero.mtproto.engine.Subscriber;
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
import com.ixrero.mtproto.vk.persistence.User;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own; login state lives in the session's account, and results reach
 * callers only through Subscriber events.
 */
public class TelegramAuthService {
    private final static Logger logger = LoggerFactory.getLogger(TelegramAuthService.class);

    private final TelegramClient client;
    private final TelegramSession session;
    private final DatabaseHelper database;

    public TelegramAuthService(TelegramClient client, TelegramSession session, DatabaseHelper database) {
        this.client = client;
        this.session = session;
        this.database = database;
    }

    public void sendCode(String phone, int codeType, final Subscriber subscriber) {
        // application credentials issued by Telegram
        final TLApicall apicall = TL.makeApicall("auth.sendCode")
                .put("phone_number", phone)
                .put("sms_type", codeType)
                .put("api_id", 0)
                .put("api_hash", "YOUR_API_HASH");

        // The listener is a named anonymous object so the migrate branch can resubmit the same
        // apicall with this same listener; each further migrate error repeats the switch and the
        // retry.
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                logger.debug("send code result: {}", result);

                if ((result.getResult() == Result.ERROR)) {
                    // Matches errors such as PHONE_MIGRATE_4 or NETWORK_MIGRATE_2, alone or with
                    // more text after; group 1 captures the digits of the target data center id.
                    Pattern pattern = Pattern.compile("^(?:PHONE|NETWORK)_MIGRATE_([0-9]+)");
                    Matcher matcher = pattern.matcher(result.getErrorMessage());
                    // Both parts must hold: code 303 with PHONE_MIGRATE_4 sets the current DC to 4
                    // and retries, while a 303 with any other message, or any other error code,
                    // falls through to the failure event below.
                    if ((result.getErrorCode() == 303) && (matcher.find())) {
                        // the number belongs to another data center: switch to it and retry
                        int dcId = Integer.parseInt(matcher.group(1));
                        // The session DC is changed before reconnect so the new connection uses
                        // it, and the return keeps the subscriber from being fired until the
                        // retried call completes.
                        session.setCurrentDc(dcId);
                        client.reconnect();
                        client.submit(apicall).setOnDoneListener(this);
                        return;
                    }
                }
                if (result.getResult() == Result.SUCCESS) {
                    TLObject object = result.getObject();
                    // phone_registered arrives as a TL boolean object, so getBoolean unwraps it;
                    // the hash read next is the value the later login calls expect back.
                    boolean phoneRegistered = object.getObject("phone_registered").getBoolean();
                    String hashCode = object.getString("phone_code_hash");
                    subscriber.fire(new Event.OnSendCodeResponse(phoneRegistered, hashCode));
                } else {
                    // Reached by every non-success result, including a 303 whose message did not
                    // match; only the bare Result is sent.
                    subscriber.fire(new Event.OnSendCodeResponse(result.getResult()));
                }

            }
        });
    }

    /**
     * Needs the hash from an earlier sendCode; only the Result status is reported, with no data
     * read from the reply.
     */
    public void sendCall(String phoneNumber, String phoneCodeHash, final Subscriber subscriber) {
        final TLApicall apicall = TL.makeApicall("auth.sendCall").
                put("phone_number", phoneNumber).
                put("phone_code_hash", phoneCodeHash);

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                subscriber.fire(new Event.OnSendCallResponse(result.getResult()));
            }
        });
    }

    public void signIn(String phone, String codeHash, String code, final Subscriber subscriber) {
        final TLApicall apicall = TL.makeApicall("auth.signIn").
                put("phone_number", phone).
                put("phone_code_hash", codeHash).
                put("phone_code", code);

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                // The account and user are saved before the subscriber is fired, so a handler for
                // a successful OnSignInResponse already sees isAuthenticated() as true.
                if (result.getResult() == Result.SUCCESS) {
                    int expires = result.getObject().getInt("expires");
                    TLObject user = result.getObject().getObject("user");
                    processAuthorization(expires, user);
                }
                subscriber.fire(new Event.OnSignInResponse(result.getResult()));
            }
        });
    }

    /**
     * Same hash and code as signIn plus the names; on success it follows the same
     * processAuthorization path before firing.
     */
    public void signUp(String phone, String codeHash, String code, String firstName, String lastName, final Subscriber subscriber) {
        final TLApicall apicall = TL.makeApicall("auth.signUp").
                put("phone_number", phone).
                put("phone_code_hash", codeHash).
                put("phone_code", code).
                put("first_name", firstName).
                put("last_name", lastName);

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if (result.getResult() == Result.SUCCESS) {
                    int expires = result.getObject().getInt("expires");
                    TLObject user = result.getObject().getObject("user");
                    processAuthorization(expires, user);
                }
                subscriber.fire(new Event.OnSignUpResponse(result.getResult()));
            }
        });
    }

    /**
     * Sends auth.signIn but reads the outcome inversely: a 400 error starting with
     * PHONE_NUMBER_UNOCCUPIED yields SUCCESS, an actual successful sign-in yields FAILED, and
     * anything else is passed on as its Result. Unlike signIn, success here does not call
     * processAuthorization, so no account is stored.
     */
    public void checkCode(String phone, String codeHash, String code, final Subscriber subscriber) {
        final TLApicall apicall = TL.makeApicall("auth.signIn").
                put("phone_number", phone).
                put("phone_code_hash", codeHash).
                put("phone_code", code);

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if (result.getResult() == Result.SUCCESS) {
                    subscriber.fire(new Event.OnCheckCodeResponse(Event.OnCheckCodeResponse.CheckResult.FAILED));
                } else if ((result.getResult() == Result.ERROR) &&
                    (result.getErrorCode() == 400) &&
                    (result.getErrorMessage().startsWith("PHONE_NUMBER_UNOCCUPIED"))) {
                    subscriber.fire(new Event.OnCheckCodeResponse(Event.OnCheckCodeResponse.CheckResult.SUCCESS));
                } else {
                    subscriber.fire(new Event.OnCheckCodeResponse(result.getResult()));
                }
            }
        });
    }

    /**
     * Once the server ends the authorization, the account leaves the session and the local data
     * is cleared.
     */
    public void logout(final Subscriber subscriber) {
        // The push token is dropped while the authorization still holds; that call blocks, so both
        // run on the pool.
        GlobalEventManager.toTP(new Runnable() {
            @Override
            public void run() {
                client.settings.pushNotificationsUnregister();
                client.submit(TL.makeApicall("auth.logOut")).setOnDoneListener(new OnDoneListener() {
                    @Override
                    public void onDone(RPCResult result) {
                        // Local state is wiped only after the server confirms; on failure the
                        // account, database and dialogs stay as they were and the subscriber just
                        // gets the Result.
                        if (result.getResult() == Result.SUCCESS) {
                            session.setAccount(null);
                            database.clearDatabase();
                            client.dialogs.clear();
                        }
                        subscriber.fire(new Event.OnLogoutResponse(result.getResult()));
                    }
                });
            }
        });
    }

    //--------------------user profile-------------------------------------------------------------

    public void updateProfile(String firstName, String lastName, final Subscriber subscriber) {
        final TLApicall apicall = TL.makeApicall("account.updateProfile").
                put("first_name", firstName).
                put("last_name", lastName);

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                // The subscriber may be null for this method, so each fire is guarded; on success
                // the reply is stored through the users service and the User it returns travels
                // with the event.
                if (result.getResult() == Result.SUCCESS) {
                    User user = client.users.processUser(result.getObject());
                    if (subscriber != null) subscriber.fire(new Event.OnUpdateProfileResponse(user, result.getResult()));
                } else {
                    if (subscriber != null) subscriber.fire(new Event.OnUpdateProfileResponse(result.getResult()));
                }
            }
        });
    }

    /**
     * Shared by the signIn and signUp success paths: the user is stored first, then the session
     * gets an Account built from the user's id and the expires value, and only then is the updates
     * service asked for its state.
     */
    private void processAuthorization(int expires, TLObject userObject) {
        int id = userObject.getInt("id");
        client.users.processUser(userObject);
        session.setAccount(new Account(id, expires));
        client.updates.requestState();
    }

    /**
     * True whenever the session holds an account; in this class that is set by
     * processAuthorization and cleared by a successful logout.
     */
    public boolean isAuthenticated() {
        return session.getAccount() != null;
    }
}
