package com.ixrero.mtproto.service.newnetwork;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plaintext MTProto messages over one TCP connection, as used by the auth key exchange:
 * auth_key_id:int64 = 0, message_id:int64, message_data_length:int32, message_data.
 */
public abstract class TCPTelegramPlaintextClient extends TCPTelegramClient {

    /**
     * A key exchange that gets no answer for this long ends with an exception, so that start
     * always returns.
     */
    private static final int READ_TIMEOUT = 10000;

    /**
     * Blocks until the connection ends: returns after stop(), throws on a connect or IO failure
     * and on a read timeout.
     */
    protected void start(String host, int port) throws TelegramNetworkException {
        connect(host, port, READ_TIMEOUT);
    }

    protected void send(long messageId, byte[] data) throws TelegramNetworkException {
        // 20 = auth_key_id 8 + message_id 8 + message_data_length 4.
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 20);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(0);
        buffer.putLong(messageId);
        buffer.putInt(data.length);
        buffer.put(data);
        sendPacket(buffer.array());
    }

    @Override
    protected void onPacket(byte[] payload) throws TelegramNetworkException {
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // A zero auth_key_id marks plaintext. Anything else throws, and the exception ends the
        // connection through connect.
        if (payload.length < 20 || buffer.getLong() != 0) {
            throw new TelegramNetworkException("not a plaintext message");
        }
        long messageId = buffer.getLong();
        int length = buffer.getInt();
        if (length < 0 || length > payload.length - 20) {
            throw new TelegramNetworkException("invalid message length " + length);
        }
        ((Buffer) buffer).limit(20 + length);
        onNewMessage(messageId, buffer);
    }

    /**
     * @param data little-endian, positioned at message_data
     */
    protected abstract void onNewMessage(long messageId, ByteBuffer data);
}
