package com.ixrero.vkchat;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.service.newnetwork.other.RSAServerKey;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.stub.ChatStubServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Map;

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
            if (server == null) {
                server = new ChatStubServer(0);
                server.start();
                Field keys = Stuff.class.getDeclaredField("serverKeys");
                keys.setAccessible(true);
                ((Map<String, RSAServerKey>) keys.get(null)).put(server.getFingerprint(),
                        new RSAServerKey(server.getFingerprint(), server.getPublicModulus(), server.getPublicExponent()));
            } else {
                stop();
            }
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
    }

    /**
     * Stops the network and lets the database go, as before a new start in the same process.
     */
    public static void stop() {
        TelegramInstance.close();
        OpenHelperManager.releaseHelper();
    }

    /**
     * The client of this start, once TelegramInstance has built it.
     */
    public static TelegramClient client() throws InterruptedException {
        TelegramClient client;
        while ((client = TelegramInstance.getClient()) == null) {
            Thread.sleep(10);
        }
        return client;
    }
}
