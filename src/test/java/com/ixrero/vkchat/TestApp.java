package com.ixrero.vkchat;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.other.RSAServerKey;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.stub.ChatStubServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as the tests start it: the stand-in server runs on 127.0.0.1 (its RSA key known to the
 * client, for key exchanges with the other data centers), and session.json points data center 1
 * at it with a fresh auth key that both hold, before TelegramApp starts the network.
 */
public class TestApp extends TelegramApp {
    public static ChatStubServer server;
    public static final byte[] authKey = new byte[256];

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            // The server is static and outlives one application: later starts in the same JVM
            // reuse it and its registered key, and only let the previous network go.
            if (server == null) {
                // Port 0 takes any free port; the one actually bound is read back through getPort
                // for session.json.
                server = new ChatStubServer(0);
                server.start();
                // The client accepts a key exchange only for fingerprints in this private static
                // map, so the server's key is put in by reflection.
                Field keys = Stuff.class.getDeclaredField("serverKeys");
                keys.setAccessible(true);
                ((Map<String, RSAServerKey>) keys.get(null)).put(server.getFingerprint(),
                        new RSAServerKey(server.getFingerprint(), server.getPublicModulus(), server.getPublicExponent()));
            } else {
                // The client and database helper of the previous start must go before a new
                // session.json and super.onCreate build new ones.
                stop();
            }
            // A new 256-byte auth key on each start (512 hex digits in the file); the server holds
            // it too, so the client talks to it without a key exchange.
            Stuff.random.nextBytes(authKey);
            server.addAuthKey(authKey);
            FileWriter writer = new FileWriter(new File(getFilesDir(), "session.json"));
            writer.write("{\"dc\":1,\"dcs\":[{\"id\":1,\"addrs\":[{\"hostname\":\"\",\"ip\":\"127.0.0.1\",\"port\":"
                    + server.getPort() + "}],\"auth_key\":\"" + Stuff.encodeHexString(authKey) + "\"}]}");
            writer.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
        try {
            // A screen of this start finds the client built, as after a process's first start.
            client();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops the network and lets the database go, as before a new start in the same process.
     */
    public static void stop() {
        TelegramInstance.close();
        OpenHelperManager.releaseHelper();
    }

    /** A phone number no test has used yet. */
    public static String newPhone() {
        // Eleven digits: "1555" and a number in 1000000..9999999, e.g. nextInt 234567 gives
        // "15551234567".
        return "1555" + (1000000 + Stuff.random.nextInt(9000000));
    }

    /**
     * Signs the app in with this phone, or up if the phone is new, through client.auth as the
     * sign-up screen does, and waits until the updates state has been fetched; returns the user id.
     */
    public static int signIn(String phone) throws Exception {
        TelegramClient client = client();
        Recorder recorder = new Recorder();
        client.auth.sendCode(phone, 0, Subscriber.ui(recorder));
        Event.OnSendCodeResponse sent = recorder.await(Event.Type.SEND_CODE_RESPONSE);
        Result result;
        if (sent.isPhoneRegistered()) {
            // getCode reads the code the server made for sendCode; the server drops it once
            // sign-in or sign-up succeeds.
            client.auth.signIn(phone, sent.getPhoneCodehash(), server.getCode(phone), Subscriber.ui(recorder));
            result = recorder.<Event.OnSignInResponse>await(Event.Type.SIGN_IN_RESPONSE).getResult();
        } else {
            client.auth.signUp(phone, sent.getPhoneCodehash(), server.getCode(phone), "App", phone, Subscriber.ui(recorder));
            result = recorder.<Event.OnSignUpResponse>await(Event.Type.SIGN_UP_RESPONSE).getResult();
        }
        if (result != Result.SUCCESS) {
            throw new AssertionError("sign-in failed: " + result);
        }
        barrier();
        // Unboxed: after a successful sign-in the phone has a user, so findUser is not null here.
        return server.findUser(phone);
    }

    /**
     * Returns once a call made now has been answered: the answers of all calls made before it,
     * and what their listeners did, are in.
     */
    public static void barrier() throws Exception {
        // Waits at most 20 seconds, then a TimeoutException fails the test.
        client().submit(TL.makeApicall("help.getConfig")).get(20, TimeUnit.SECONDS);
    }

    /** The session as the client writes it to session.json now. */
    public static TelegramSession savedSession() throws Exception {
        // Flushed first, or the file could lag behind what the client holds.
        TelegramInstance.flushSessionSync();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "session.json");
        return new TelegramSession(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The client of this start, once TelegramInstance has built it.
     */
    public static TelegramClient client() throws InterruptedException {
        TelegramClient client;
        // Polls every 10 ms with no time limit, so a client that is never built hangs the test.
        while ((client = TelegramInstance.getClient()) == null) {
            Thread.sleep(10);
        }
        return client;
    }
}
