/*
 * Runs an MTProto-style client session on top of the encrypted TCP transport, with one reader
 * thread and one writer thread. The reader thread keeps the connection open and sends a connection
 * test once connected, and the writer thread starts only when a future_salts reply matches that
 * test. Calls to submit queue requests. The writer batches queued requests, wraps several of them
 * into a container, sends them, and records each one by message id in requestsMap. Incoming
 * messages are dispatched by their leading type code. Acknowledgements, RPC results and error
 * notifications update the tracked requests. Each writer pass also resends, times out or drops
 * requests by their state and age.
 */
package com.ixrero.mtproto.service.newnetwork;

import com.ixrero.mtproto.service.newnetwork.other.RPCListener;
import com.ixrero.mtproto.vk.persistence.Salt;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.other.TelegramNetworkSession;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TelegramMTProtoClient extends TCPTelegramEncryptionClient {

    private static final Logger logger = LoggerFactory.getLogger(TelegramMTProtoClient.class);

    protected String hostname;
    protected int port;
    protected byte[] authKeyData;
    protected long authKeyId;
    protected long initalSalt;

    /**
     * Ids of incoming messages with an odd sequence number, which the server expects to be
     * acknowledged; filled by handleMessage and drained into one ack message by createAck on each
     * writer pass.
     */
    private final List<Long> needConfirmation = new ArrayList<>();

    protected TelegramNetworkSession networkSession;

    /**
     * Volatile because the reader thread, the writer thread and the callers of start or stop all
     * read and replace these references.
     */
    protected volatile Thread readerThread;
    protected volatile Thread writerThread;

    /**
     * Requests waiting to be serialized and sent; the writer thread is the only consumer, and any
     * thread may add to it (submit, ping replies, resends, the sweep of requestsMap).
     */
    private final LinkedBlockingQueue<Request> outputRequestQueue = new LinkedBlockingQueue<>();
    /**
     * Sent requests keyed by the message id they went out with, so acks, RPC results and error
     * notifications can find them; guarded by synchronizing on the map itself.
     */
    private final Map<Long, Request> requestsMap = new HashMap<>();
    /**
     * Container message id mapped to the ids of the messages packed inside it, so an error naming
     * the container can be traced back to its inner requests.
     */
    private final Map<Long, Long[]> containersMap = new HashMap<>();

    /**
     * Non-null only while a connection test is pending; the reply is matched against it in
     * handleFutureSalts, and the bad-salt and bad-message handlers treat a pending test
     * differently from normal traffic.
     */
    private Long testMessageId = null;
    private Integer testSequence = null;

    /**
     * Reader thread body: each loop pass calls the superclass start with the stored connection
     * data; a TelegramNetworkException is logged and the loop connects again, until the thread is
     * interrupted.
     */
    protected void reader() {
        logger.info("readerThread started");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                super.start(hostname, port, authKeyData, authKeyId, initalSalt, networkSession.getSessionId());
            } catch (TelegramNetworkException e) {
                //connect exception, reconnect
                logger.warn("telegram network exception, reconnecting...", e);
            }
        }
        // Keeps the latest server salt from the transport, so the next start begins with it
        // instead of the salt passed in originally.
        initalSalt = salt;
        logger.debug("readerThread interrupted");
        // A later start may already have installed a new reader thread, so the field is cleared
        // only if it still points at this thread.
        if (readerThread == Thread.currentThread()) {
            readerThread = null;
        }
    }


    /**
     * Writer thread body: each pass gathers the queued requests plus one pending ack, sends them
     * as one message or one container, then sweeps requestsMap to decide what must be resent,
     * timed out or forgotten.
     */
    protected void writer() {
        logger.info("writerThread started");
        try {
            List<Request> requests = new ArrayList<>(100);

            while (!Thread.currentThread().isInterrupted()) {

                // Waits up to 5 seconds for the first request, then takes everything else already
                // queued, so a pass runs at least every 5 seconds even when idle and acks still go
                // out.
                Request request = outputRequestQueue.poll(5, TimeUnit.SECONDS);
                if (request != null) {
                    requests.add(request);
                    //noinspection ResultOfMethodCallIgnored
                    outputRequestQueue.drainTo(requests);
                }

                request = createAck();
                if (request != null) {
                    requests.add(request);
                }

                try {
                    sendRequests(requests);
                    requests.clear();
                } catch (TelegramNetworkException e) {
                    logger.warn("failed to send, requeue...", e);
                    outputRequestQueue.addAll(requests);
                    requests.clear();
                }

                // Checked in order: answered or failed requests are dropped; PENDING ones are
                // queued; SENDED requests that need confirmation and are older than 4 s are queued
                // again; any other request older than 5 s since its last state change gets
                // onTimeout and is dropped. A SENDED request with confirmed set reaches the resend
                // branch before the timeout branch.
                synchronized (requestsMap) {
                    List<Long> toRemove = new ArrayList<>();
                    for (Map.Entry<Long, Request> requestEntry : requestsMap.entrySet()) {
                        request = requestEntry.getValue();
                        if (request.isOutdated()) {
                            toRemove.add(requestEntry.getKey());
                        } else if (request.isNeedSend()) {
                            outputRequestQueue.add(request);
                        } else if (request.isNeedResend()) {
                            outputRequestQueue.add(request);
                        } else if (request.isTimeout()) {
                            request.onTimeout();
                            toRemove.add(requestEntry.getKey());
                        }
                    }

                    for (Long requestId : toRemove) {
                        requestsMap.remove(requestId);
                    }

                    // A container is kept only while one of its messages may still be resent.
                    synchronized (containersMap) {
                        for (Iterator<Long[]> it = containersMap.values().iterator(); it.hasNext(); ) {
                            boolean kept = false;
                            for (Long id : it.next()) {
                                kept |= requestsMap.containsKey(id);
                            }
                            if (!kept) {
                                it.remove();
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            //execution interrupted
        }
        logger.debug("writerThread interrupted");
        if (writerThread == Thread.currentThread()) {
            writerThread = null;
        }

    }

    /**
     * Sends nothing for an empty list. A lone new request goes out as a plain message. A lone
     * request that was already sent, or several requests, go inside a container. Every request
     * that produced a message is recorded in requestsMap under that message's id before the bytes
     * are written.
     */
    protected void sendRequests(List<Request> requests) throws TelegramNetworkException {
        if (requests.size() != 0) {
            if (requests.size() == 1) {
                Request request = requests.get(0);
                // Read before onSend, since onSend moves a PENDING request to SENDED and the two
                // cases must still be told apart.
                boolean resend = request.isSended();
                OutputMessage outputMessage = request.onSend();
                if (outputMessage == null) {
                    return;
                }
                // A resent request reuses its original message id and sequence, so it is wrapped
                // in a new container that gets a fresh id and sequence of its own.
                if (resend) {
                    synchronized (requestsMap) {
                        requestsMap.put(outputMessage.getMessageId(), request);
                    }
                    rawSend(createContainer(Collections.singletonList(outputMessage)));
                } else {
                    synchronized (requestsMap) {
                        requestsMap.put(outputMessage.getMessageId(), request);
                    }
                    rawSend(outputMessage);
                }
            } else if (requests.size() > 1) {
                // Requests whose onSend returns null (for example one already confirmed) are left
                // out of the container and of requestsMap.
                List<OutputMessage> outputMessages = new ArrayList<>(requests.size());
                for (Request request : requests) {
                    OutputMessage outputMessage = request.onSend();
                    if (outputMessage != null) {
                        outputMessages.add(outputMessage);
                        synchronized (requestsMap) {
                            requestsMap.put(outputMessage.messageId, request);
                        }
                    }
                }
                rawSend(createContainer(outputMessages));
            }
        }
    }

    /**
     * Packs messages into one container body: the container code, the count, then for each message
     * its id, sequence, length and bytes. Each entry adds 16 bytes of header to its data. For
     * example, two messages of 20 and 12 bytes give 8 + (16 + 20) + (16 + 12) = 72 bytes.
     */
    protected OutputMessage createContainer(List<OutputMessage> outputMessages) {
        int fullSize = 8;
        Long[] ids = new Long[outputMessages.size()];
        int index = 0;
        for (OutputMessage outputMessage : outputMessages) {
            fullSize += outputMessage.data.length + 16;
            ids[index++] = outputMessage.getMessageId();
        }

        ByteBuffer buffer = ByteBuffer.allocate(fullSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x73f1f8dc);
        buffer.putInt(outputMessages.size());

        for (OutputMessage outputMessage : outputMessages) {
            buffer.putLong(outputMessage.messageId);
            buffer.putInt(outputMessage.sequence);
            buffer.putInt(outputMessage.data.length);
            buffer.put(outputMessage.data);
        }

        // The container itself gets a new message id and a sequence that does not need
        // confirmation. Its inner ids are stored so resendRequest can find them by the container
        // id.
        OutputMessage containerMessage = createOutputMessage(buffer.array(), false);
        synchronized (containersMap) {
            containersMap.put(containerMessage.getMessageId(), ids);
        }
        return containerMessage;
    }

    protected void rawSend(OutputMessage outputMessage) throws TelegramNetworkException {
        logger.info("raw send...");
        send(outputMessage.getMessageId(), outputMessage.getSequence(), outputMessage.getData());
    }


    /**
     * Message id, sequence number and body bytes of one outgoing message, fixed when the id is
     * assigned; resending reuses this object unchanged.
     */
    public static class OutputMessage {
        private final long messageId;
        private final int sequence;
        private byte[] data;

        public OutputMessage(long messageId, int sequence, byte[] data) {
            this.messageId = messageId;
            this.sequence = sequence;
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public long getMessageId() {
            return messageId;
        }

        public int getSequence() {
            return sequence;
        }
    }


    /**
     * Stores the connection data and starts only the reader thread; the writer thread is started
     * later by handleFutureSalts, once the connection test has been answered.
     */
    protected void start(String hostname, int port, byte[] authKeyData, long authKeyId, long initalSalt, TelegramNetworkSession session) {
        this.hostname = hostname;
        this.port = port;
        this.authKeyData = authKeyData;
        this.authKeyId = authKeyId;
        this.initalSalt = initalSalt;
        this.networkSession = session;

        this.readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                reader();
            }
        });
        this.readerThread.start();
    }


    /**
     * Interrupting ends the reader loop and the writer's queue wait; the fields are cleared first
     * so the exiting threads do not clear references to threads from a later start.
     */
    @Override
    protected void stop() {
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
        if (writerThread != null) {
            writerThread.interrupt();
            writerThread = null;
        }
        super.stop();
    }


    @Override
    protected void onDisconnected(Exception e) {
        super.onDisconnected(e);
        // After a stop and start made on this reader thread, the threads belong to the new start.
        if (readerThread != Thread.currentThread()) {
            return;
        }
        // Interrupting its own thread ends the reader loop after the superclass start returns, and
        // stops the writer, so nothing is sent until a new start.
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
        if (writerThread != null) {
            writerThread.interrupt();
            writerThread = null;
        }
    }

    /**
     * Runs the connection test on every connect. If it cannot be sent, the client restarts with
     * the current transport salt.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        try {
            connectionTest();
        } catch (TelegramNetworkException e) {
            logger.warn("connection test exception", e);
            stop();
            start(hostname, port, authKeyData, authKeyId, salt, networkSession);
        }
    }

    @Override
    protected void onNewMessage(long messageId, int sequence, ByteBuffer data) {
        handleMessage(messageId, sequence, data);
    }

    /**
     * Routes one message by the type code at the current position. The code is peeked with
     * Stuff.readInt, not consumed, so each handler reads its own type field first. Returns whether
     * the handler fully consumed the body, which handleContainer relies on.
     */
    private boolean handleMessage(long messageId, int sequence, ByteBuffer data) {
        //paket need ack
        if (sequence % 2 == 1) {
            synchronized (needConfirmation) {
                needConfirmation.add(messageId);
            }
        }

        boolean handled;
        int code = Stuff.readInt(data.array(), data.position());
        switch (code) {
            case 0xa7eff811:
                logger.debug("MSG bad_msg_notification");
                handled = handleBadMsgNotification(messageId, sequence, data);
                break;

            case 0xedab447b:
                logger.debug("MSG bad_server_salt");
                handled = handleBadServerSalt(messageId, sequence, data);
                break;

            case 0x9ec20908:
                logger.debug("MSG new_session_created");
                handled = handleNewSessionCreated(messageId, sequence, data);
                break;

            case 0x62d6b459:
                logger.debug("MSG msds_ack");
                handled = handleMsgsAck(messageId, sequence, data);
                break;

            case 0xf35c6d01:
                logger.debug("MSG rpc_result");
                handled = handleRpcResult(messageId, sequence, data);
                break;

            case 0xae500895:
                logger.debug("MSG future_salts");
                handled = handleFutureSalts(messageId, sequence, data);
                break;

            case 0x347773c5:
                logger.debug("MSG pong");
                handled = handlePong(messageId, sequence, data);
                break;

            case 0x276D3EC6:
                logger.debug("MSG msg_detailed_info");
                handled = handleMsgDetailedInfo(messageId, sequence, data);
                break;

            case 0x3072cfa1:
                logger.debug("MSG gzip_packed");
                handled = handleGzipPacked(messageId, sequence, data);
                break;

            case 0x7abe76ec:
                logger.debug("MSG ping");
                handled = handlePing(messageId, sequence, data);
                break;

            case 0x73f1f8dc:
                logger.debug("MSG container");
                handled = handleContainer(messageId, sequence, data);
                break;

            default:
                handled = handleOtherMessage(messageId, sequence, data);
        }

        return handled;
    }

    /**
     * Reads the container header and then handles each inner message in place, in the same buffer.
     * Inner messages are processed in order, and nested containers or gzip bodies recurse through
     * handleMessage.
     */
    private boolean handleContainer(long messageId, int sequence, ByteBuffer data) {
        //read type
        data.getInt();
        int size = data.getInt();

        for (int i = 0; i < size; i++) {
            long innerMessageId = data.getLong();
            int innerSequence = data.getInt();
            int innerLength = data.getInt();
            int start = data.position();

            // When an inner handler reports false, it may have left the position anywhere, so the
            // reader goes on from the declared length. Handlers that return true must consume
            // exactly their own body for the next inner message to parse.
            if (!handleMessage(innerMessageId, innerSequence, data)) {
                data.position(start + innerLength);
            }
        }
        return true;
    }

    /**
     * Decodes a gzip_packed body and handles the inflated bytes as a new message with the outer id
     * and sequence. Always returns true, because the string read has already moved the outer
     * buffer past the packed body, even when inflating fails.
     */
    private boolean handleGzipPacked(long messageId, int sequence, ByteBuffer dataBuffer) {
        //read type
        dataBuffer.getInt();

        try {
            byte[] data = (byte[]) TL.getSerializer("string").get(dataBuffer);

            GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int len = is.read(buf);
            while (len > -1) {
                os.write(buf, 0, len);
                len = is.read(buf);
            }

            // The inflated bytes get their own little-endian buffer, so handlers read from it with
            // the byte order used elsewhere, and the outer buffer's position is not touched.
            ByteBuffer unpackedBuffer = ByteBuffer.wrap(os.toByteArray());
            unpackedBuffer.order(ByteOrder.LITTLE_ENDIAN);
            handleMessage(messageId, sequence, unpackedBuffer);
        } catch (Exception e) {
            logger.warn("invalid gzip packet", e);
        }

        return true;
    }

    /**
     * Answers a ping with a pong that carries both the ping's message id and its ping id.
     */
    private boolean handlePing(long messageId, int sequence, ByteBuffer data) {
        //read type
        data.getInt();
        long pingId = data.getLong();
        logger.debug("ping: pingid {}", pingId);
        sendPong(messageId, pingId);
        return true;
    }

    /**
     * Send pong
     *
     * @param msgId  long
     * @param pingId long
     */
    private void sendPong(long msgId, long pingId) {
        // 20 bytes: 4 for the pong code and 8 each for the message id and ping id. The pong is
        // queued without needing confirmation, so the writer sends it on its next pass.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x347773c5);
        buffer.putLong(msgId);
        buffer.putLong(pingId);
        sendData(buffer.array(), false);
    }

    /**
     * Send test message
     *
     * @throws TelegramNetworkException if an error occurs
     */
    public void connectionTest() throws TelegramNetworkException {
        // An 8-byte body: a fixed type code followed by the int 20. It is written straight to the
        // transport rather than through the queue, because the writer thread is not running yet at
        // this point.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0xB921BD04);
        buffer.putInt(20);

        // The id is kept so handleFutureSalts can match the reply's request id against it.
        testMessageId = getNewMessageId();
        testSequence = networkSession.getSequence(false);
        send(testMessageId, testSequence, buffer.array());
    }

    /**
     * Only reads and logs the pong. The full body is consumed so a following message in a
     * container still parses.
     */
    private boolean handlePong(long messageId, int sequence, ByteBuffer data) {
        //read type
        data.getInt();
        long msgId = data.getLong();
        long pingId = data.getLong();
        logger.debug("pong: msgid {}, pingid {}", msgId, pingId);
        return true;
    }

    /**
     * Consumes and logs all five fields; nothing is tracked or resent from this notification.
     */
    private boolean handleMsgDetailedInfo(long messageId, int sequence, ByteBuffer data) {
        //read type
        data.getInt();
        long msgId = data.getLong();
        long answerMsgId = data.getLong();
        int bytes = data.getInt();
        int status = data.getInt();
        logger.debug("detailed msg info: msgid {}, answer msgid {}, bytes {}, status {}", msgId, answerMsgId, bytes, status);
        return true;
    }

    /**
     * Reads the whole future_salts body into Salt objects so the buffer ends at the body's end.
     * The list is built but not used further here; only the matching request id matters.
     */
    private boolean handleFutureSalts(long messageId, int sequence, ByteBuffer data) {
        //read type
        data.getInt();

        long reqMsgId = data.getLong();
        data.getInt(); //now

        int size = data.getInt();
        List<Salt> salts = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int validSince = data.getInt();
            int validUntil = data.getInt();
            long saltValue = data.getLong();
            salts.add(new Salt(validSince, validUntil, saltValue));
        }

        // Only the reply to the pending connection test starts the writer thread and reports the
        // connection as established.
        if (testMessageId != null && testMessageId.equals(reqMsgId)) {
            testMessageId = null;
            testSequence = null;

            logger.info("test ok! connection established");

            // Any earlier writer is interrupted before a new one is started, so a repeated test
            // reply does not leave two writers draining the same queue.
            if (writerThread != null) {
                writerThread.interrupt();
            }
            writerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writer();
                }
            });
            writerThread.start();

            onConnectionEstablished();
        }

        logger.debug("get future salts ended");
        return true;
    }

    /**
     * Consumes the fixed body of new_session_created and lets the subclass react through
     * newSessionCreated.
     */
    private boolean handleNewSessionCreated(long messageId, int sequence, ByteBuffer data) {
        data.getInt();
        long firstMessageId = data.getLong();
        long uniqueId = data.getLong();
        long serverSalt = data.getLong();
        newSessionCreated();
        return true;
    }

    /**
     * Skips the type code and the vector header, then marks each listed message as confirmed. Ids
     * not found in requestsMap are ignored.
     */
    private boolean handleMsgsAck(long messageId, int sequence, ByteBuffer data) {
        //read type
        data.getInt();

        //read vector
        data.getInt();

        int size = data.getInt();

        for (int i = 0; i < size; i++) {
            long confirmMessageId = data.getLong();

            Request request;
            synchronized (requestsMap) {
                request = requestsMap.get(confirmMessageId);
            }

            if (request != null) {
                request.onConfirm();
            }
        }

        return true;
    }

    /**
     * Consumes the full bad_server_salt body and adopts the new salt before anything is sent
     * again.
     */
    private boolean handleBadServerSalt(long messageId, int sequence, ByteBuffer data) {
        //read type
        data.getInt();

        long badMsgId = data.getLong();

        int badMsgSeqNo = data.getInt();

        int errorCode = data.getInt();

        long newServerSalt = data.getLong();

        logger.debug("bad_server_salt: msgid {}, msgseqno {}, errorcode {}, newsalt {}", badMsgId, badMsgSeqNo, errorCode, newServerSalt);

        setSalt(newServerSalt);

        // While a test is pending the test itself is sent again under the new salt. Otherwise the
        // rejected message is queued again, either as a tracked request or as all tracked members
        // of a container.
        if (testMessageId != null) {
            try {
                connectionTest();
            } catch (TelegramNetworkException e) {
                logger.warn("connection test failed, reconnect", e);
                stop();
                start(hostname, port, authKeyData, authKeyId, newServerSalt, networkSession);
            }
        } else {
            resendRequest(badMsgId);
        }

        return true;
    }

    /**
     * Resend request
     *
     * @param messageId long
     * @return boolean
     */
    private boolean resendRequest(long messageId) {
        // Looks the id up first as a tracked request and then as a container. For a container,
        // only inner ids still in requestsMap are queued. Returns false only when the id matches
        // neither.
        boolean resent = true;
        Request request;
        synchronized (requestsMap) {
            request = requestsMap.get(messageId);
        }
        if (request != null) {
            outputRequestQueue.add(request);
        } else {
            Long[] container;
            synchronized (containersMap) {
                container = containersMap.get(messageId);
            }
            if (container != null) {
                for (Long id : container) {
                    Request innerRequest;
                    synchronized (requestsMap) {
                        innerRequest = requestsMap.get(id);
                    }
                    if (innerRequest != null) {
                        outputRequestQueue.add(innerRequest);
                    }
                }
            } else {
                resent = false;
            }
        }

        return resent;
    }

    /**
     * Consumes the bad_msg_notification body and fails the named request. The exceptions are error
     * codes 0x20 and 0x21: those restart the session or resend the message.
     */
    private boolean handleBadMsgNotification(long messageId, int sequence, ByteBuffer data) {
        //read type
        data.getInt();
        long badMsgId = data.getLong();
        int badMsgSeqNo = data.getInt();

        int errorCode = data.getInt();

        logger.error("bad_msg_notification msg_id {}, msg_seqno {}, error_code {}", badMsgId, badMsgSeqNo, errorCode);

        Request request;
        synchronized (requestsMap) {
            request = requestsMap.get(badMsgId);
        }

        // With a test pending, the client reconnects under a new random session id. Otherwise it
        // first tries to resend, and fails the request only when nothing could be found to resend.
        if (errorCode == 0x20 || errorCode == 0x21) {
            if (testMessageId != null) {
                stop();
                networkSession.setSessionId(Stuff.random.nextLong());
                start(hostname, port, authKeyData, authKeyId, initalSalt, networkSession);
            } else {
                if (!resendRequest(badMsgId)) {
                    logger.warn("failed to resend request in broken session");
                    if (request != null) {
                        // onError only accepts a CONFIRMED request, so the request is confirmed
                        // first.
                        request.onConfirm();
                        request.onError(666, "failed to resend in broken session");
                    }
                }
            }
        } else if (request != null) {
            request.onConfirm();
            request.onError(666, "bad_msg_notification " + errorCode);
        }
        return true;
    }

    /**
     * Removes the request answered by this rpc_result and completes it with an error, a
     * gzip-inflated result or a plain result, each decoded as the request's expected return type.
     */
    private boolean handleRpcResult(long messageId, int sequence, ByteBuffer data) {
        boolean handled;
        //read type
        data.getInt();
        long requestId = data.getLong();

        Request request;
        synchronized (requestsMap) {
            request = requestsMap.remove(requestId);
        }

        if (request == null) {
            logger.info("response on unknown request {}", requestId);
            // Moves back over the 4-byte type and 8-byte request id, so the message is left as it
            // arrived. Returning false makes handleContainer skip it by its declared length.
            data.position(data.position() - 12);
            handled = false;
        } else {
            // The result counts as confirmation, which moves SENDED to CONFIRMED as onError
            // requires.
            request.onConfirm();
            try {
                int resultCode = Stuff.readInt(data.array(), data.position());
                // This code is followed by an int error code and a string message, which are
                // passed to the listener's onError.
                if (resultCode == 0x2144ca19) {
                    //read type
                    data.getInt();
                    int errorCode = data.getInt();
                    String errorMessage = new String((byte[]) TL.getSerializer("string").get(data));
                    logger.debug("rpc result: {}:{}", errorCode, errorMessage);
                    request.onError(errorCode, errorMessage);
                } else if (resultCode == 0x3072cfa1) {
                    //read type
                    data.getInt();

                    byte[] gzipData = (byte[]) TL.getSerializer("string").get(data);

                    GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(gzipData));
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    byte[] buf = new byte[1024];
                    int len = is.read(buf);
                    while (len > -1) {
                        os.write(buf, 0, len);
                        len = is.read(buf);
                    }
                    ByteBuffer unpackedBuffer = ByteBuffer.wrap(os.toByteArray());
                    unpackedBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    // The decoded result comes from the inflated buffer, so the outer buffer stops
                    // right after the packed string.
                    TLObject result = (TLObject) TL.deserializeType(unpackedBuffer, request.getExpectedReturnType());

                    logger.debug("rpc result: {}", result);
                    request.onSuccess(result);

                } else {
                    TLObject result = (TLObject) TL.deserializeType(data, request.getExpectedReturnType());
                    logger.debug("rpc result: {}", result);
                    request.onSuccess(result);
                }
                handled = true;
            } catch (Exception e) {
                // Any decoding or inflating failure goes to the listener through onException.
                // Returning false lets a surrounding container resync by length.
                logger.warn("deserialize exception", e);
                request.onException(e);
                handled = false;
            }
        }

        return handled;
    }


    /**
     * Any type code not listed in handleMessage is decoded as a generic object and passed to the
     * subclass.
     */
    private boolean handleOtherMessage(long messageId, int sequence, ByteBuffer data) {
        TLObject result = TL.deserializeObject(data);
        onOtherMessage(result);
        return true;
    }


    /**
     * Receives every incoming object that handleMessage does not recognise, for example updates
     * that are not RPC results.
     */
    protected abstract void onOtherMessage(TLObject result);

    /**
     * Called on the reader thread right after the writer thread has been started for a successful
     * connection test.
     */
    protected void onConnectionEstablished() {
        //do nothing
    }

    /**
     * Submit query
     *
     * @param apicall TLApicall
     * @return MTProtoRequestFuture
     */
    public MTProtoRequestFuture submit(TLApicall apicall) {
        // Only queues the call; the future is passed to the Request as its listener and is
        // completed from the reader thread when the result arrives.
        logger.debug("submit apicall {}", apicall);
        MTProtoRequestFuture future = new MTProtoRequestFuture(apicall.getType(), this);
        Request request = new Request(apicall, future);
        outputRequestQueue.add(request);
        return future;
    }

    /**
     * Submit query
     *
     * @param apicall  TLApicall
     * @param listener RPCListener
     */
    public void submit(TLApicall apicall, RPCListener listener) {
        // Same as the future variant, but the result, error, exception or timeout goes to the
        // given listener.
        logger.debug("submit apicall {}", apicall);
        Request request = new Request(apicall, listener);
        outputRequestQueue.add(request);
    }


    /**
     * Cancel request
     *
     * @param requestId             long
     * @param mayInterruptIfRunning boolean
     * @return boolean
     */
    public boolean cancelRequest(long requestId, boolean mayInterruptIfRunning) {
        // Dropping the entry means the writer sweep no longer resends or times out this request,
        // and a later result for it is treated as unknown. The return value is true whether or not
        // an entry was found.
        synchronized (requestsMap) {
            if (requestsMap.remove(requestId) == null) {
                return true;
            }
        }
        return true;
    }

    /**
     * Create new acknowledgement
     *
     * @return Request
     */
    private Request createAck() {
        // Builds one ack for every id collected so far and clears the list under the same lock, so
        // each id is acknowledged once. For example, 3 ids give 3 * 8 + 12 = 36 bytes: ack code,
        // vector code, count, then the ids. The ack itself is sent without needing confirmation.
        Request request;
        synchronized (needConfirmation) {
            if (needConfirmation.isEmpty()) {
                request = null;
            } else {
                ByteBuffer dataBuffer = ByteBuffer.allocate(needConfirmation.size() * 8 + 12);
                dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
                dataBuffer.putInt(0x62d6b459);
                dataBuffer.putInt(0x1cb5c415);
                dataBuffer.putInt(needConfirmation.size());
                for (Long msgId : needConfirmation) {
                    dataBuffer.putLong(msgId);
                }
                needConfirmation.clear();

                request = new Request(dataBuffer.array(), false);
            }
        }
        return request;
    }

    /**
     * lastMessageId keeps generated ids strictly increasing; timeOffset is added to the seconds
     * part of each new id.
     */
    private long lastMessageId = 0;
    private int timeOffset = 0;

    /**
     * Seconds go in the high 32 bits, milliseconds at bit 22, and a random multiple of 4 plus
     * 100000 in the low bits. The low value is at most 99999 * 4 + 100000 = 499996 < 2^22, and 999
     * << 22 < 2^32, so the parts do not overlap and the id stays divisible by 4. If the clock
     * gives an id not above the last one, the last id plus 4 is used instead.
     */
    private long getNewMessageId() {
        long time = System.currentTimeMillis();
        long newMessageId = (((time / 1000 + timeOffset) << 32) | ((time % 1000) << 22) | (((Stuff.random.nextInt(100000)) << 2) + 100000));
        if (lastMessageId >= newMessageId) {
            newMessageId = lastMessageId + 4;
        }
        lastMessageId = newMessageId;
        return newMessageId;
    }

    /**
     * Synchronized on the client so the id counter and the session sequence advance together for
     * each message built by the writer.
     */
    public synchronized OutputMessage createOutputMessage(byte[] data, boolean confirmed) {
        return new OutputMessage(getNewMessageId(), networkSession.getSequence(confirmed), data);
    }

    /**
     * Queues raw bytes as a request, so they go out with the next writer batch.
     */
    private void sendData(byte[] data, boolean confirmed) {
        outputRequestQueue.add(new Request(data, confirmed));
    }

    /**
     * Holds one outgoing message through its life: PENDING until first serialized, SENDED once it
     * has an id, CONFIRMED when acknowledged, then RESPONDED or EXCEPTION. changeTime records the
     * last state change and drives the 4 s resend and 5 s timeout checks.
     */
    public class Request {
        private long changeTime;
        private RequestStatus status;

        public String expectedReturnType;

        public RPCListener listener;
        public TLApicall apicall;

        public boolean confirmed;
        public byte[] data;

        public OutputMessage outputMessage;

        /**
         * API calls always need confirmation, so they stay eligible for resend until acknowledged.
         */
        public Request(TLApicall apicall, RPCListener listener) {
            this.changeTime = System.currentTimeMillis();
            this.status = RequestStatus.PENDING;

            this.listener = listener;
            this.apicall = apicall;

            this.confirmed = true;
        }

        /**
         * Raw requests such as acks and pongs have no listener. For these, onTimeout does nothing,
         * and onSuccess, onError or onException must not be reached.
         */
        public Request(byte[] data, boolean confirmed) {
            this.changeTime = System.currentTimeMillis();
            this.status = RequestStatus.PENDING;

            this.data = data;

            this.confirmed = confirmed;
        }

        /**
         * On the first call, the API call is serialized, or the raw data is used, and a new
         * OutputMessage is created; the source is then released. Later calls while SENDED return
         * the same message and only refresh changeTime, which postpones the next resend or
         * timeout. In any other state it returns null.
         */
        public OutputMessage onSend() {
            OutputMessage message = null;
            if (status == RequestStatus.PENDING) {
                this.status = RequestStatus.SENDED;
                this.changeTime = System.currentTimeMillis();

                if (apicall != null) {
                    expectedReturnType = apicall.getType();
                    outputMessage = createOutputMessage(TL.serialize(apicall), confirmed);
                    apicall = null;
                } else if (data != null) {
                    outputMessage = createOutputMessage(data, confirmed);
                    expectedReturnType = null;
                    data = null;
                }
                message = outputMessage;
            } else if (status == RequestStatus.SENDED) {
                this.changeTime = System.currentTimeMillis();
                message = outputMessage;
            } else {
                logger.error("illegal request state {}", status);
            }
            return message;
        }

        /**
         * Clearing outputMessage means a later onSend on this request returns null, so it cannot
         * be resent after the server has acknowledged it.
         */
        public void onConfirm() {
            if (status == RequestStatus.SENDED) {
                status = RequestStatus.CONFIRMED;
                changeTime = System.currentTimeMillis();
                outputMessage = null;
            } else if (status != RequestStatus.CONFIRMED) {
                logger.warn("invalid status {} != SENDED", status);
            }
        }

        public boolean isSended() {
            return status == RequestStatus.SENDED;
        }

        /**
         * Accepts SENDED as well as CONFIRMED, so a result can complete a request whose ack has
         * not been processed.
         */
        public void onSuccess(TLObject object) {
            if (status == RequestStatus.CONFIRMED || status == RequestStatus.SENDED) {
                status = RequestStatus.RESPONDED;
                changeTime = System.currentTimeMillis();

                listener.onSuccess(object);
                listener = null;
                outputMessage = null;
                expectedReturnType = null;
            } else {
                logger.warn("invalid status {} != CONFIRMED", status);
            }
        }

        /**
         * Only CONFIRMED requests are completed here, which is why callers run onConfirm first.
         */
        public void onError(int errorCode, String description) {
            if (status == RequestStatus.CONFIRMED) {
                status = RequestStatus.RESPONDED;
                changeTime = System.currentTimeMillis();

                listener.onError(errorCode, description);
                listener = null;
                outputMessage = null;
                expectedReturnType = null;
            } else {
                logger.warn("invalid status {} != CONFIRMED", status);
            }
        }

        /**
         * Applies in any state; it clears everything and marks the request outdated, so the next
         * writer sweep removes it.
         */
        public void onException(Exception e) {
            status = RequestStatus.EXCEPTION;
            changeTime = System.currentTimeMillis();

            outputMessage = null;
            apicall = null;
            data = null;
            expectedReturnType = null;

            listener.onException(e);
            listener = null;
        }

        /**
         * Finished requests are removed from requestsMap by the writer sweep.
         */
        public boolean isOutdated() {
            return status == RequestStatus.RESPONDED || status == RequestStatus.EXCEPTION;
        }

        /**
         * Only messages that need confirmation and are still unacknowledged more than 4 s after
         * their last send are resent.
         */
        public boolean isNeedResend() {
            return confirmed && (status == RequestStatus.SENDED) && (System.currentTimeMillis() - changeTime) > 4 * 1000;
        }

        public boolean isNeedSend() {
            return status == RequestStatus.PENDING;
        }

        /**
         * Counts from the last state change, so acks and resends restart the 5 s window.
         */
        public boolean isTimeout() {
            return (System.currentTimeMillis() - changeTime) > 5 * 1000;
        }

        public String getExpectedReturnType() {
            return expectedReturnType;
        }

        /**
         * The listener is cleared after the call, so a timeout is reported at most once.
         */
        public void onTimeout() {
            if (listener != null) {
                listener.onTimeout();
                listener = null;
            }
        }
    }

    /**
     * Order of a request's life: PENDING, SENDED, CONFIRMED, then RESPONDED or EXCEPTION as the
     * final state.
     */
    private enum RequestStatus {
        PENDING,
        SENDED,
        CONFIRMED,
        RESPONDED,
        EXCEPTION
    }

    /**
     * New session created
     */
    protected abstract void newSessionCreated();


}
