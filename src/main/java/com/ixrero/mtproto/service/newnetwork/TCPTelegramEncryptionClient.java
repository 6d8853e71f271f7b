/*
 * Turns each outgoing payload into an encrypted packet, and each incoming packet back into a
 * checked plaintext message, on top of the framing in TCPTelegramClient. start records the key,
 * key id and session id before connecting, so send and onPacket both use the values from the
 * latest start. salt is volatile, and setSalt can change it while the connection runs; each send
 * reads its current value. A wrong size or auth_key_id ends the connection, while a message whose
 * msg_key or length fails to check is only logged and dropped.
 */
package com.ixrero.mtproto.service.newnetwork;

import com.ixrero.mtproto.exception.EncryptionException;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypted MTProto 1.0 messages over one TCP connection: auth_key_id:int64, msg_key:int128,
 * then AES-256-IGE of salt:int64, session_id:int64, message_id:int64, seq_no:int32,
 * message_data_length:int32, message_data and padding to 16 bytes.
 */
public abstract class TCPTelegramEncryptionClient extends TCPTelegramClient {
    private static final Logger logger = LoggerFactory.getLogger(TCPTelegramEncryptionClient.class);

    protected volatile long salt;

    private byte[] connectionAuthKey;
    private long connectionAuthKeyId;
    private long connectionSessionId;

    protected void setSalt(long salt) {
        this.salt = salt;
    }

    /**
     * Blocks until the connection ends: returns after stop(), throws TelegramConnectException if
     * it cannot connect and TelegramNetworkException when an open connection is lost.
     */
    protected void start(String host, int port, byte[] authKey, long authKeyId, long salt, long sessionId) throws TelegramNetworkException {
        // These fields must be set before connect, because connect blocks for the life of the
        // connection and calls onPacket from inside it.
        this.connectionAuthKey = authKey;
        this.connectionAuthKeyId = authKeyId;
        this.connectionSessionId = sessionId;
        this.salt = salt;
        connect(host, port, 0);
    }

    /**
     * The plaintext header is 32 bytes: 8 salt, 8 session_id, 8 message_id, 4 seq_no and 4 length.
     * For 100 bytes of data the buffer is 132 bytes, and no padding is added here. The method
     * holds this object's monitor while it builds, encrypts and writes the packet.
     */
    protected synchronized void send(long messageId, int sequence, byte[] data) throws TelegramNetworkException {
        ByteBuffer plain = ByteBuffer.allocate(data.length + 32);
        plain.order(ByteOrder.LITTLE_ENDIAN);
        plain.putLong(salt);
        plain.putLong(connectionSessionId);
        plain.putLong(messageId);
        plain.putInt(sequence);
        plain.putInt(data.length);
        plain.put(data);
        ((Buffer) plain).flip();

        // msg_key is computed over the whole unpadded plaintext array, and calcKey derives the AES
        // key material from it. true here and false in onPacket distinguish the sending and
        // receiving directions.
        byte[] msgKey = Stuff.calcMsgKey(plain.array());
        ByteBuffer encrypted = Stuff.encryptAES(plain, Stuff.calcKey(connectionAuthKey, msgKey, true));
        if (encrypted == null) {
            throw new TelegramNetworkException("encryption failed");
        }

        // 24 covers the 8-byte auth_key_id and the 16-byte msg_key that precede the ciphertext.
        ByteBuffer payload = ByteBuffer.allocate(24 + encrypted.remaining());
        payload.order(ByteOrder.LITTLE_ENDIAN);
        payload.putLong(connectionAuthKeyId);
        payload.put(msgKey);
        payload.put(encrypted);
        sendPacket(payload.array());
    }

    @Override
    protected void onPacket(byte[] payload) throws TelegramNetworkException {
        // The smallest payload is 24 header bytes plus a 32-byte block for the encrypted header,
        // and the ciphertext must be whole 16-byte AES blocks. For example, 72 passes because 48
        // is three blocks, while 70 fails.
        if (payload.length < 24 + 32 || (payload.length - 24) % 16 != 0) {
            throw new TelegramNetworkException("invalid encrypted message size " + payload.length);
        }
        // This throws out of onPacket, and connect catches only RuntimeException there, so a wrong
        // key id ends the connection. A bad msg_key below drops only the one message.
        if (ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getLong() != connectionAuthKeyId) {
            throw new TelegramNetworkException("message for another auth key");
        }
        byte[] msgKey = Arrays.copyOfRange(payload, 8, 24);
        ByteBuffer data;
        try {
            ByteBuffer encrypted = ByteBuffer.wrap(payload, 24, payload.length - 24);
            data = Stuff.decryptAES(encrypted, Stuff.calcKey(connectionAuthKey, msgKey, false));
        } catch (EncryptionException e) {
            throw new TelegramNetworkException("decryption failed", e);
        }

        ((Buffer) data).position(16);
        // Position 16 skips salt and session_id to reach message_id, seq_no and the data length.
        long messageId = data.getLong();
        int sequence = data.getInt();
        int length = data.getInt();
        // length must fit within the decrypted bytes after the 32-byte header. msg_key is then
        // recomputed over exactly the header plus message_data, without padding. For example, with
        // 64 decrypted bytes a length of 40 fails the bound (limit 32), while 20 passes if the key
        // matches.
        if (length < 0 || length > data.limit() - 32
                || !Arrays.equals(msgKey, Stuff.calcMsgKey(Arrays.copyOf(data.array(), 32 + length)))) {
            logger.warn("dropped message {} with invalid msg_key or length", messageId);
            return;
        }
        ((Buffer) data).limit(32 + length);
        // The buffer passed on has its limit at the end of message_data, so onNewMessage never
        // reads the padding.
        onNewMessage(messageId, sequence, data);
    }

    /**
     * @param data little-endian, array-backed with offset 0, positioned at message_data
     */
    protected abstract void onNewMessage(long messageId, int sequence, ByteBuffer data);
}
