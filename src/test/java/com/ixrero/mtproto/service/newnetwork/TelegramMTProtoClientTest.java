package com.ixrero.mtproto.service.newnetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.other.RPCResult;
import com.ixrero.mtproto.service.newnetwork.other.RSAServerKey;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.other.TelegramNetworkSession;
import com.ixrero.mtproto.service.newnetwork.other.UploadFileRequest;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.stub.MTProtoStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives TelegramMTProtoClient and TelegramFileClient against an in-process stub server. A test
 * subclass keeps pushed objects in a queue. connect registers a random 256-byte auth key with the
 * server and starts the client with the id it returns. The tests cover queued calls, an error, a
 * large result and a push, then a stop and start on the reader thread. The last test covers a file
 * client whose first key exchange fails but which must still upload both queued files once the
 * address works.
 */
@RunWith(RobolectricTestRunner.class)
public class TelegramMTProtoClientTest {

    static class Client extends TelegramMTProtoClient {
        /**
         * Objects that arrive outside any call land here, and the test waits on them with poll.
         */
        final BlockingQueue<TLObject> pushed = new LinkedBlockingQueue<>();

        @Override
        protected void onOtherMessage(TLObject result) {
            pushed.add(result);
        }

        @Override
        protected void newSessionCreated() {
        }
    }

    private MTProtoStubServer server;
    private Client client;

    @Before
    public void startServer() throws Exception {
        server = new MTProtoStubServer(0).start();
        client = new Client();
    }

    private void connect() {
        // Any random key works, since the stub keeps the key it is given and returns its id.
        byte[] key = new byte[256];
        Stuff.random.nextBytes(key);
        long keyId = server.addAuthKey(key);
        // Salt 0: the server answers the connection test with bad_server_salt first, then
        // new_session_created and future_salts in a container.
        client.start("127.0.0.1", server.getPort(), key, keyId, 0, new TelegramNetworkSession(new TelegramSession(), true));
    }

    @After
    public void disconnect() {
        client.stop();
        server.close();
    }

    private static RPCResult call(MTProtoRequestFuture future) throws Exception {
        // Ten seconds bounds each wait, so a lost answer fails the test instead of hanging it.
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Targets the location volume 1, local 2, secret 3, which putFile(1, 2, 3, ...) fills later.
     */
    private static TLApicall getFile(int offset, int limit) {
        return TL.makeApicall("upload.getFile")
                .put("location", TL.makeObject("inputFileLocation").put("volume_id", 1L).put("local_id", 2).put("secret", 3L))
                .put("offset", offset).put("limit", limit);
    }

    @Test
    public void callsGetResultsErrorsAndUpdates() throws Exception {
        // Queued before the connection, these go out together in a container; the answers come
        // back in one too.
        MTProtoRequestFuture config = client.submit(TL.makeApicall("help.getConfig"));
        MTProtoRequestFuture part0 = client.submit(TL.makeApicall("upload.saveFilePart").put("file_id", 7L).put("file_part", 0).put("bytes", "ab".getBytes()));
        MTProtoRequestFuture part1 = client.submit(TL.makeApicall("upload.saveFilePart").put("file_id", 7L).put("file_part", 1).put("bytes", "cd".getBytes()));
        connect();

        TLObject dc = call(config).getObject().getObject("dc_options").getListObjects().get(0);
        assertEquals("127.0.0.1", dc.getString("ip_address"));
        assertEquals(server.getPort(), dc.getInt("port"));
        assertTrue(call(part0).getObject().getBoolean());
        assertTrue(call(part1).getObject().getBoolean());
        // The two parts for file id 7 are joined in part order: "ab" then "cd" gives "abcd".
        assertArrayEquals("abcd".getBytes(), server.getUploadedFile(7));

        // Nothing is stored at that location yet, so the server answers with an RPC error rather
        // than a result.
        RPCResult missing = call(client.submit(getFile(0, 1024)));
        assertEquals(Result.ERROR, missing.getResult());
        assertEquals(Integer.valueOf(400), missing.getErrorCode());
        assertEquals("LOCATION_INVALID", missing.getErrorMessage());

        // 3 KiB of result: the server sends it gzip_packed.
        byte[] data = new byte[4096];
        for (int i = 0; i < data.length; i++) {
            // i / 16 repeats each byte value 16 times, which makes the data compressible; byte
            // 1024 holds 64.
            data[i] = (byte) (i / 16);
        }
        server.putFile(1, 2, 3, data);
        // Offset 1024 with no real limit returns the rest: 4096 - 1024 = 3072 bytes.
        RPCResult file = call(client.submit(getFile(1024, Integer.MAX_VALUE)));
        assertEquals("upload.file", file.getObject().getPredicate());
        assertArrayEquals(Arrays.copyOfRange(data, 1024, 4096), file.getObject().getBytes("bytes"));

        // Any TL object will do as the pushed update.
        assertEquals(1, server.push(TL.makeObject("boolTrue")));
        assertEquals("boolTrue", client.pushed.poll(10, TimeUnit.SECONDS).getPredicate());
    }

    @Test
    public void restartOnTheReaderThreadKeepsTheNewReader() throws Exception {
        // restarted lets only the first established connection restart; without it every new
        // connection would restart again.
        client = new Client() {
            private boolean restarted;

            @Override
            protected void onConnectionEstablished() {
                // As the client does when its connection test fails: stop, then start again, on
                // the reader thread.
                if (!restarted) {
                    restarted = true;
                    stop();
                    // Passes the client's own hostname, port, key, key id, salt and session fields
                    // back to start.
                    start(hostname, port, authKeyData, authKeyId, salt, networkSession);
                }
            }
        };
        connect();
        assertEquals(Result.SUCCESS, call(client.submit(TL.makeApicall("help.getConfig"))).getResult());
        // Read after the restart, so this is the reader the second start made; stop must end it
        // within ten seconds.
        Thread reader = client.readerThread;
        assertNotNull(reader);
        client.stop();
        reader.join(10000);
        assertFalse(reader.isAlive());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fileClientConnectsForTheNextRequestAfterAFailedKeyExchange() throws Exception {
        Field keys = Stuff.class.getDeclaredField("serverKeys");
        keys.setAccessible(true);
        Map<String, RSAServerKey> serverKeys = (Map<String, RSAServerKey>) keys.get(null);
        // Registers the stub's RSA key, so the key exchange can succeed once the client reaches
        // the stub.
        serverKeys.put(server.getFingerprint(), new RSAServerKey(server.getFingerprint(), server.getPublicModulus(), server.getPublicExponent()));
        // Binding and then closing gives a local port with no listener, so connections to it are
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // A session whose data center 1 has a single address, that closed port.
        TelegramSession session = new TelegramSession("{\"dc\":1,\"dcs\":[{\"id\":1,\"addrs\":[{\"hostname\":\"\",\"ip\":\"127.0.0.1\",\"port\":"
                + closed.getLocalPort() + "}]}]}");
        TelegramFileClient files = new TelegramFileClient(null, session, null, 1);
        final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        // Only upload events are kept; each one names the uploaded file by its id.
        Subscriber subscriber = Subscriber.inNotWeak(new EventDispatcher() {
            @Override
            public void dispatch(Event event) {
                if (event instanceof Event.OnNewUploadedFile) {
                    events.add(event);
                }
            }
        });
        File file = new File(System.getProperty("java.io.tmpdir"), "upload" + Stuff.random.nextInt() + ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write("abcd".getBytes());
        out.close();
        try {
            // The data center's only address refuses the key exchange.
            files.addRequest(new UploadFileRequest(file, subscriber));
            long deadline = System.currentTimeMillis() + 10000;
            // Waits up to ten seconds, in 50 ms steps, for the failed attempt to clear
            // readerThread, so the next request starts a fresh connection.
            while (files.readerThread != null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // Pointing the same address at the stub lets the next connection succeed.
            session.getDC(1).addrs.get(0).port = server.getPort();
            files.addRequest(new UploadFileRequest(file, subscriber));
            // Two events are expected: the request made during the failed attempt is still carried
            // out, along with the new one.
            for (int i = 0; i < 2; i++) {
                Event.OnNewUploadedFile uploaded = (Event.OnNewUploadedFile) events.poll(20, TimeUnit.SECONDS);
                assertNotNull(uploaded);
                assertArrayEquals("abcd".getBytes(), server.getUploadedFile(uploaded.getInputFile().getId()));
            }
        } finally {
            // Closes the file client and removes the key map entry and the temp file even when an
            // assertion fails.
            files.close();
            serverKeys.remove(server.getFingerprint());
            file.delete();
        }
    }
}
