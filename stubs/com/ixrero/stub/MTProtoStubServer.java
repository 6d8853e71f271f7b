/*
 * Stand-in MTProto server for tests and local runs; not the real service. It listens on
 * 127.0.0.1 only, one port per data center (1..5, data center 1 on the port asked for), speaks the
 * "full" TCP transport, runs the server side of the auth key exchange with its own RSA key, keeps
 * auth keys (shared by all ports), sessions and files in memory, and answers RPC calls through
 * handle(Session, TLObject), which ChatStubServer extends.
 */
package com.ixrero.stub;

import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Each port gets a daemon accept thread that starts a Connection per socket, which reads
 * full-transport packets. Plaintext packets go to a per-connection StubKeyExchange, and encrypted
 * ones are decrypted with a key from authKeys, which every port shares. A Session keyed by auth
 * key id and session id is then looked up or created, service messages are answered in onMessage,
 * and other calls go to handle. Answers and push() share the server lock and newMessageId, so
 * pushed updates never interleave with the answer to a call.
 */
public class MTProtoStubServer implements Closeable {

    /** Results of at least this many bytes are sent gzip_packed. */
    public static final int GZIP_THRESHOLD = 512;

    /** A failed RPC call: answered with rpc_error(code, text). */
    public static class RpcError extends RuntimeException {
        public final int code;
        public final String text;

        public RpcError(int code, String text) {
            super(code + " " + text);
            this.code = code;
            this.text = text;
        }
    }

    /** One MTProto session: an auth key and the client's session id. */
    public static class Session {
        public final long authKeyId;
        public final long sessionId;
        /** The data center whose port the session's last message came in on. */
        public volatile int dc = 1;
        private final byte[] authKey;
        private int sequence;
        private boolean announced;

        Session(long authKeyId, byte[] authKey, long sessionId) {
            this.authKeyId = authKeyId;
            this.authKey = authKey;
            this.sessionId = sessionId;
        }

        synchronized int nextSequence(boolean contentRelated) {
            return contentRelated ? sequence++ * 2 + 1 : sequence * 2;
        }
    }

    private static class OutMessage {
        final long messageId;
        final int sequence;
        final byte[] body;

        OutMessage(long messageId, int sequence, byte[] body) {
            this.messageId = messageId;
            this.sequence = sequence;
            this.body = body;
        }
    }

    /** Data centers 1..DC_COUNT, each on its own port. */
    public static final int DC_COUNT = 5;

    private final ServerSocket serverSocket;
    private final List<ServerSocket> dcSockets = new ArrayList<>();
    private final BigInteger rsaModulus;
    private final BigInteger rsaPublicExponent;
    private final BigInteger rsaPrivateExponent;
    private final byte[] fingerprint;
    /**
     * One salt for the server's whole lifetime, unlike the real service, whose server salts change
     * over time.
     */
    private final long serverSalt = Stuff.random.nextLong();
    private volatile boolean checkSalt = true;
    /** Test switch: calls of this method (null: none) get rpc_error 500 INTERNAL. */
    public volatile String erring;
    /** Test switch: calls of this method (null: none) are acknowledged and never answered. */
    public volatile String unanswered;
    private long lastMessageId;

    private final Map<Long, byte[]> authKeys = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final Map<Long, SortedMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * Binds 127.0.0.1:port (0 = any free port) and makes a 2048-bit RSA key; start() accepts.
     */
    public MTProtoStubServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        dcSockets.add(serverSocket);
        for (int dc = 2; dc <= DC_COUNT; dc++) {
            dcSockets.add(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        }
        KeyPair keyPair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            serverSocket.close();
            throw new IOException("no RSA", e);
        }
        rsaModulus = ((RSAPublicKey) keyPair.getPublic()).getModulus();
        rsaPublicExponent = ((RSAPublicKey) keyPair.getPublic()).getPublicExponent();
        rsaPrivateExponent = ((RSAPrivateKey) keyPair.getPrivate()).getPrivateExponent();
        // Fingerprint: the lower 8 bytes of SHA1 over the TL-serialized (n, e).
        ByteBuffer key = ByteBuffer.allocate(600);
        key.order(ByteOrder.LITTLE_ENDIAN);
        TL.getSerializer("bytes").put(key, Stuff.bigIntegerToBytesWithPadding(rsaModulus, 256));
        TL.getSerializer("bytes").put(key, rsaPublicExponent.toByteArray());
        fingerprint = Arrays.copyOfRange(Stuff.sha1(key.array(), 0, key.position()), 12, 20);
    }

    public MTProtoStubServer start() {
        for (int i = 0; i < dcSockets.size(); i++) {
            final int dc = i + 1;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    accept(dc);
                }
            }, "mtproto-stub-accept-" + dc);
            thread.setDaemon(true);
            thread.start();
            log("dc " + dc + " listening on 127.0.0.1:" + getPort(dc));
        }
        return this;
    }

    /** The port of data center 1. */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getPort(int dc) {
        return dcSockets.get(dc - 1).getLocalPort();
    }

    /** The key table entry for the client: hex of the 8 fingerprint bytes sent in res_pq. */
    public String getFingerprint() {
        return Stuff.encodeHexString(fingerprint);
    }

    public BigInteger getPublicModulus() {
        return rsaModulus;
    }

    public BigInteger getPublicExponent() {
        return rsaPublicExponent;
    }

    /** Whether a message with a salt other than the server's gets bad_server_salt (default on). */
    public void setCheckSalt(boolean checkSalt) {
        this.checkSalt = checkSalt;
    }

    /** Registers a 256-byte auth key, e.g. one seeded into session.json; returns its id. */
    public long addAuthKey(byte[] authKey) {
        long authKeyId = Stuff.calculateAuthKeyId(authKey);
        authKeys.put(authKeyId, authKey.clone());
        log("auth key " + authKeyId + " added");
        return authKeyId;
    }

    public byte[] getAuthKey(long authKeyId) {
        return authKeys.get(authKeyId);
    }

    /** Makes a file downloadable with upload.getFile at inputFileLocation(volume_id, local_id, secret). */
    public void putFile(long volumeId, int localId, long secret, byte[] data) {
        files.put(volumeId + "_" + localId + "_" + secret, data.clone());
    }

    /** The parts stored by upload.saveFilePart for file_id, joined in part order; null if none. */
    public byte[] getUploadedFile(long fileId) {
        SortedMap<Integer, byte[]> parts = uploads.get(fileId);
        if (parts == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (parts) {
            for (byte[] part : parts.values()) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    /** Sends an update to every encrypted connection; returns how many got it. */
    public int push(TLObject update) {
        return push(0, update);
    }

    /** Sends an update to the encrypted connections of one auth key (0 = all). */
    public synchronized int push(long authKeyId, TLObject update) {
        byte[] body = TL.serialize(update);
        int count = 0;
        for (Connection connection : connections) {
            Session session = connection.session;
            if (session != null && (authKeyId == 0 || session.authKeyId == authKeyId)) {
                try {
                    connection.sendEncrypted(session, new OutMessage(newMessageId(false), session.nextSequence(true), body));
                    count++;
                } catch (IOException e) {
                    log("push failed: " + e);
                }
            }
        }
        return count;
    }

    @Override
    public void close() {
        for (ServerSocket socket : dcSockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    /**
     * Answers one RPC call, whose predicate is the method name. Returns the result object, throws
     * RpcError for an error answer, or returns null for a method it does not know.
     */
    protected TLObject handle(Session session, TLObject call) {
        switch (call.getPredicate()) {
            case "help.getConfig":
                return getConfig(session.dc);
            case "upload.saveFilePart":
                return saveFilePart(call);
            case "upload.getFile":
                return getFile(call);
            default:
                return null;
        }
    }

    private TLObject getConfig(int thisDc) {
        List<TLObject> options = new ArrayList<>();
        for (int id = 1; id <= DC_COUNT; id++) {
            options.add(TL.makeObject("dcOption").put("id", id).put("hostname", "127.0.0.1")
                    .put("ip_address", "127.0.0.1").put("port", getPort(id)));
        }
        return TL.makeObject("config")
                .put("date", now())
                .put("test_mode", TL.makeObject("boolFalse"))
                .put("this_dc", thisDc)
                .put("dc_options", TL.makeObject("vector").putListObjects(options))
                .put("chat_size_max", 200);
    }

    private TLObject saveFilePart(TLObject call) {
        SortedMap<Integer, byte[]> parts = uploads.get(call.getLong("file_id"));
        if (parts == null) {
            uploads.putIfAbsent(call.getLong("file_id"), new TreeMap<Integer, byte[]>());
            parts = uploads.get(call.getLong("file_id"));
        }
        synchronized (parts) {
            parts.put(call.getInt("file_part"), call.getBytes("bytes"));
        }
        return TL.makeObject("boolTrue");
    }

    /**
     * Accepts any non-negative offset and limit, answers the file type as storage.fileUnknown and
     * sets mtime to now. The real server rejects offsets and limits that are not multiples of 4 KB
     * and reports the stored file type.
     */
    private TLObject getFile(TLObject call) {
        TLObject location = call.getObject("location");
        byte[] data = null;
        if ("inputFileLocation".equals(location.getPredicate())) {
            data = files.get(location.getLong("volume_id") + "_" + location.getInt("local_id") + "_" + location.getLong("secret"));
        }
        int offset = call.getInt("offset");
        int limit = call.getInt("limit");
        if (data == null) {
            throw new RpcError(400, "LOCATION_INVALID");
        }
        if (offset < 0 || limit < 0) {
            throw new RpcError(400, "LIMIT_INVALID");
        }
        int start = Math.min(offset, data.length);
        int end = (int) Math.min(data.length, (long) start + limit);
        return TL.makeObject("upload.file")
                .put("type", TL.makeObject("storage.fileUnknown"))
                .put("mtime", now())
                .put("bytes", Arrays.copyOfRange(data, start, end));
    }

    protected static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    protected void log(String message) {
        System.out.println("[mtproto-stub] " + message);
    }

    byte[] getFingerprintBytes() {
        return fingerprint;
    }

    BigInteger decryptRSA(BigInteger value) {
        return value.modPow(rsaPrivateExponent, rsaModulus);
    }

    /** Server msg_id: increasing, 1 mod 4 for answers and 3 mod 4 for other messages. */
    private synchronized long newMessageId(boolean answer) {
        long time = System.currentTimeMillis();
        long id = ((time / 1000) << 32) | ((time % 1000) << 22);
        if (id <= lastMessageId) {
            id = (lastMessageId & ~3L) + 4;
        }
        lastMessageId = id | (answer ? 1 : 3);
        return lastMessageId;
    }

    private void accept(int dc) {
        ServerSocket serverSocket = dcSockets.get(dc - 1);
        while (!serverSocket.isClosed()) {
            try {
                final Connection connection = new Connection(serverSocket.accept(), dc);
                connections.add(connection);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connection.run();
                    }
                }, "mtproto-stub-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private class Connection {
        private final Socket socket;
        private final int dc;
        private final OutputStream out;
        private int sendSequence;
        private StubKeyExchange keyExchange;
        volatile Session session;

        Connection(Socket socket, int dc) throws IOException {
            this.socket = socket;
            this.dc = dc;
            this.out = socket.getOutputStream();
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    int length = Stuff.readInt(header, 0);
                    if (length < 12 + 20 || length > 64 * 1024 * 1024) {
                        throw new IOException("bad packet length " + length);
                    }
                    byte[] packet = Arrays.copyOf(header, length);
                    in.readFully(packet, 8, length - 8);
                    if (!Arrays.equals(Stuff.crc32(packet, 0, length - 4), Arrays.copyOfRange(packet, length - 4, length))) {
                        throw new IOException("bad crc32");
                    }
                    ByteBuffer payload = ByteBuffer.wrap(Arrays.copyOfRange(packet, 8, length - 4));
                    payload.order(ByteOrder.LITTLE_ENDIAN);
                    long authKeyId = payload.getLong();
                    if (authKeyId == 0) {
                        onPlaintext(payload);
                    } else if (!onEncrypted(authKeyId, payload)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // connection closed
            } catch (RuntimeException e) {
                log("connection dropped: " + e);
            } finally {
                close();
            }
        }

        private void onPlaintext(ByteBuffer payload) throws IOException {
            payload.getLong(); // message_id
            int length = payload.getInt();
            ((Buffer) payload).limit(20 + length);
            if (keyExchange == null) {
                keyExchange = new StubKeyExchange(MTProtoStubServer.this);
            }
            byte[] answer;
            try {
                answer = keyExchange.handle(payload);
            } catch (RuntimeException e) {
                log("key exchange failed: " + e);
                return;
            }
            ByteBuffer message = ByteBuffer.allocate(answer.length + 20);
            message.order(ByteOrder.LITTLE_ENDIAN);
            message.putLong(0);
            message.putLong(newMessageId(true));
            message.putInt(answer.length);
            message.put(answer);
            sendPacket(message.array());
        }

        /**
         * Returns false when the connection must end: an unknown auth key gets transport error -404.
         */
        private boolean onEncrypted(long authKeyId, ByteBuffer payload) throws IOException {
            byte[] authKey = authKeys.get(authKeyId);
            if (authKey == null) {
                log("unknown auth key " + authKeyId);
                sendPacket(new byte[]{(byte) 0x6c, (byte) 0xfe, (byte) 0xff, (byte) 0xff});
                return false;
            }
            byte[] msgKey = new byte[16];
            payload.get(msgKey);
            ByteBuffer data;
            try {
                data = Stuff.decryptAES(payload, Stuff.calcKey(authKey, msgKey, true));
            } catch (Exception e) {
                throw new IOException("decryption failed", e);
            }
            long salt = data.getLong();
            long sessionId = data.getLong();
            // The client's msg_id and seqno are read but not validated, so a stale, repeated or
            // wrong-parity id gets no bad_msg_notification here, as it would from the real server.
            long messageId = data.getLong();
            int sequence = data.getInt();
            int length = data.getInt();
            if (length < 0 || length > data.limit() - 32
                    || !Arrays.equals(msgKey, Stuff.calcMsgKey(Arrays.copyOf(data.array(), 32 + length)))) {
                log("dropped message with a wrong msg_key");
                return true;
            }
            ((Buffer) data).limit(32 + length);

            String sessionKey = authKeyId + ":" + sessionId;
            Session current = sessions.get(sessionKey);
            if (current == null) {
                sessions.putIfAbsent(sessionKey, new Session(authKeyId, authKey, sessionId));
                current = sessions.get(sessionKey);
            }
            session = current;
            current.dc = dc;

            List<OutMessage> answers = new ArrayList<>();
            if (checkSalt && salt != serverSalt) {
                log("bad_server_salt for message " + messageId);
                ByteBuffer body = buffer(28);
                body.putInt(0xedab447b); // bad_server_salt
                body.putLong(messageId);
                body.putInt(sequence);
                body.putInt(48);
                body.putLong(serverSalt);
                answers.add(new OutMessage(newMessageId(true), current.nextSequence(false), body.array()));
            } else {
                if (!current.announced) {
                    current.announced = true;
                    log("new session " + sessionId + " of auth key " + authKeyId);
                    ByteBuffer body = buffer(28);
                    body.putInt(0x9ec20908); // new_session_created
                    body.putLong(messageId);
                    body.putLong(Stuff.random.nextLong());
                    body.putLong(serverSalt);
                    answers.add(new OutMessage(newMessageId(false), current.nextSequence(true), body.array()));
                }
                // Calls are answered one at a time, each answer sent before the next call's pushes.
                synchronized (MTProtoStubServer.this) {
                    onMessage(current, messageId, data, answers);
                    send(current, answers);
                }
                return true;
            }
            send(current, answers);
            return true;
        }

        private void onMessage(Session current, long messageId, ByteBuffer data, List<OutMessage> answers) throws IOException {
            int constructor = data.getInt(data.position());
            switch (constructor) {
                case 0x73f1f8dc: // msg_container
                    data.getInt();
                    int count = data.getInt();
                    for (int i = 0; i < count; i++) {
                        long innerId = data.getLong();
                        data.getInt(); // seqno
                        int innerLength = data.getInt();
                        int start = data.position();
                        ByteBuffer inner = ByteBuffer.wrap(Arrays.copyOfRange(data.array(), start, start + innerLength));
                        inner.order(ByteOrder.LITTLE_ENDIAN);
                        onMessage(current, innerId, inner, answers);
                        ((Buffer) data).position(start + innerLength);
                    }
                    break;
                case 0x3072cfa1: // gzip_packed
                    data.getInt();
                    ByteBuffer unpacked = ByteBuffer.wrap(gunzip((byte[]) TL.getSerializer("string").get(data)));
                    unpacked.order(ByteOrder.LITTLE_ENDIAN);
                    onMessage(current, messageId, unpacked, answers);
                    break;
                case 0x62d6b459: // msgs_ack
                case 0x347773c5: // pong
                    break;
                case 0x7abe76ec: { // ping
                    data.getInt();
                    ByteBuffer body = buffer(20);
                    body.putInt(0x347773c5);
                    body.putLong(messageId);
                    body.putLong(data.getLong());
                    answers.add(new OutMessage(newMessageId(true), current.nextSequence(true), body.array()));
                    break;
                }
                // Ignores the requested num and always returns exactly one salt, the fixed server
                // salt, valid from a minute ago to a day ahead. The real server returns as many
                // future salts as asked, up to a limit.
                case 0xb921bd04: { // get_future_salts
                    ByteBuffer body = buffer(36);
                    body.putInt(0xae500895); // future_salts
                    body.putLong(messageId);
                    body.putInt(now());
                    body.putInt(1);
                    body.putInt(now() - 60);
                    body.putInt(now() + 24 * 3600);
                    body.putLong(serverSalt);
                    answers.add(new OutMessage(newMessageId(true), current.nextSequence(true), body.array()));
                    break;
                }
                default: {
                    byte[] result = rpcResult(current, messageId, data);
                    if (result != null) {
                        answers.add(new OutMessage(newMessageId(true), current.nextSequence(true), result));
                        break;
                    }
                    ByteBuffer body = buffer(20);
                    body.putInt(0x62d6b459); // msgs_ack
                    body.putInt(0x1cb5c415); // vector
                    body.putInt(1);
                    body.putLong(messageId);
                    answers.add(new OutMessage(newMessageId(false), current.nextSequence(false), body.array()));
                }
            }
        }

        private byte[] rpcResult(Session current, long messageId, ByteBuffer data) throws IOException {
            byte[] result;
            try {
                result = callResult(current, data);
            } catch (RpcError e) {
                log("rpc_error " + e.code + " " + e.text);
                byte[] text = e.text.getBytes("UTF-8");
                ByteBuffer body = buffer(text.length + 16);
                body.putInt(0x2144ca19); // rpc_error
                body.putInt(e.code);
                TL.getSerializer("string").put(body, text);
                result = Arrays.copyOf(body.array(), body.position());
            }
            if (result == null) {
                return null;
            }
            ByteBuffer body = buffer(result.length + 12);
            body.putInt(0xf35c6d01); // rpc_result
            body.putLong(messageId);
            body.put(result);
            return body.array();
        }

        private byte[] callResult(Session current, ByteBuffer data) throws IOException {
            TLObject call;
            try {
                call = TL.deserializeObject(data);
            } catch (RuntimeException e) {
                log("undecodable call " + Integer.toHexString(data.getInt(0)) + ": " + e);
                throw new RpcError(400, "INPUT_METHOD_INVALID");
            }
            log("call " + call.getPredicate());
            if (call.getPredicate().equals(erring)) {
                throw new RpcError(500, "INTERNAL");
            }
            if (call.getPredicate().equals(unanswered)) {
                return null;
            }
            byte[] result;
            try {
                TLObject answer = handle(current, call);
                if (answer == null) {
                    throw new RpcError(400, "INPUT_METHOD_INVALID");
                }
                result = TL.serialize(answer);
            } catch (RpcError e) {
                throw e;
            } catch (RuntimeException e) {
                log("call " + call.getPredicate() + " failed: " + e);
                throw new RpcError(500, "INTERNAL");
            }
            if (result.length < GZIP_THRESHOLD) {
                return result;
            }
            byte[] packed = gzip(result);
            log("result of " + call.getPredicate() + " sent gzip_packed");
            ByteBuffer body = buffer(packed.length + 12);
            body.putInt(0x3072cfa1); // gzip_packed
            TL.getSerializer("string").put(body, packed);
            return Arrays.copyOf(body.array(), body.position());
        }

        private void send(Session current, List<OutMessage> answers) throws IOException {
            if (answers.size() == 1) {
                sendEncrypted(current, answers.get(0));
            } else if (answers.size() > 1) {
                int size = 8;
                for (OutMessage answer : answers) {
                    size += 16 + answer.body.length;
                }
                ByteBuffer body = buffer(size);
                body.putInt(0x73f1f8dc);
                body.putInt(answers.size());
                for (OutMessage answer : answers) {
                    body.putLong(answer.messageId);
                    body.putInt(answer.sequence);
                    body.putInt(answer.body.length);
                    body.put(answer.body);
                }
                sendEncrypted(current, new OutMessage(newMessageId(false), current.nextSequence(false), body.array()));
            }
        }

        void sendEncrypted(Session current, OutMessage message) throws IOException {
            ByteBuffer plain = buffer(32 + message.body.length);
            plain.putLong(serverSalt);
            plain.putLong(current.sessionId);
            plain.putLong(message.messageId);
            plain.putInt(message.sequence);
            plain.putInt(message.body.length);
            plain.put(message.body);
            ((Buffer) plain).flip();
            byte[] msgKey = Stuff.calcMsgKey(plain.array());
            ByteBuffer encrypted = Stuff.encryptAES(plain, Stuff.calcKey(current.authKey, msgKey, false));
            ByteBuffer payload = buffer(24 + encrypted.remaining());
            payload.putLong(current.authKeyId);
            payload.put(msgKey);
            payload.put(encrypted);
            sendPacket(payload.array());
        }

        synchronized void sendPacket(byte[] payload) throws IOException {
            ByteBuffer packet = buffer(payload.length + 12);
            packet.putInt(payload.length + 12);
            packet.putInt(sendSequence++);
            packet.put(payload);
            packet.put(Stuff.crc32(packet.array(), 0, payload.length + 8));
            out.write(packet.array());
            out.flush();
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static ByteBuffer buffer(int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int length = in.read(buffer); length > 0; length = in.read(buffer)) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
