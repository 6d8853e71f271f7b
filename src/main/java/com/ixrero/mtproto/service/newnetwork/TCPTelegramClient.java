package com.ixrero.mtproto.service.newnetwork;

import com.ixrero.mtproto.service.newnetwork.other.Stuff;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TCP connection with the MTProto "full" transport: every packet is
 * length:int32 (payload + 12), seq:int32 (per connection and direction, from 0), payload,
 * crc32:int32 over the preceding bytes, all little-endian. Subclasses put the plaintext or the
 * encrypted message layout into the payload.
 */
abstract class TCPTelegramClient {
    private static final Logger logger = LoggerFactory.getLogger(TCPTelegramClient.class);

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int MAX_PACKET_LENGTH = 64 * 1024 * 1024;

    private final Object lock = new Object();
    private Socket socket;
    private OutputStream outputStream;
    private boolean stopped;
    private int sendSequence;

    /**
     * Connects, calls onConnected, then reads packets until the connection ends. Returns normally
     * after stop() (having called onDisconnected(null)); a failed connect calls onConnectionError
     * and throws TelegramConnectException; any other end throws TelegramNetworkException.
     *
     * @param readTimeout socket read timeout in ms, 0 for none
     */
    protected void connect(String host, int port, int readTimeout) throws TelegramNetworkException {
        Socket current = new Socket();
        // The new socket is published before the blocking connect so that stop() can close it
        // mid-connect. Sequence numbers restart at 0 for every connection.
        synchronized (lock) {
            socket = current;
            outputStream = null;
            stopped = false;
            sendSequence = 0;
        }

        try {
            current.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            current.setTcpNoDelay(true);
            // With 0, reads never time out and the loop below ends only when the socket closes or
            // a packet is bad.
            current.setSoTimeout(readTimeout);
            synchronized (lock) {
                outputStream = current.getOutputStream();
            }
        } catch (IOException e) {
            // isStopped is also true when a newer connect has replaced this socket. A superseded
            // connection then ends quietly with onDisconnected(null) instead of an error.
            close(current);
            if (isStopped(current)) {
                onDisconnected(null);
                return;
            }
            logger.warn("connect to {}:{} failed", host, port, e);
            onConnectionError(e);
            throw new TelegramConnectException("failed to connect to " + host + ":" + port, e);
        }
        logger.debug("connected to {}:{}", host, port);

        try {
            onConnected();
            DataInputStream inputStream = new DataInputStream(current.getInputStream());
            // The server numbers its packets from 0 on each connection too. A mismatch is only
            // logged, not fatal.
            int receiveSequence = 0;
            while (true) {
                byte[] payload = readPacket(inputStream, receiveSequence++);
                try {
                    onPacket(payload);
                } catch (RuntimeException e) {
                    // A message that its handler cannot take does not end the connection.
                    logger.warn("packet handler failed", e);
                }
            }
        } catch (IOException | TelegramNetworkException e) {
            // The socket is closed on every exit path, so the next connect starts clean.
            close(current);
            if (isStopped(current)) {
                logger.debug("connection to {}:{} stopped", host, port);
                onDisconnected(null);
                return;
            }
            logger.warn("connection to {}:{} lost", host, port, e);
            if (e instanceof TelegramNetworkException) {
                throw (TelegramNetworkException) e;
            }
            throw new TelegramNetworkException("connection lost", e);
        }
    }

    /**
     * Closes the socket, so that a blocked connect call ends. Callable from any thread.
     */
    protected void stop() {
        Socket current;
        synchronized (lock) {
            stopped = true;
            current = socket;
        }
        close(current);
    }

    /**
     * Frames the payload and writes it as one packet.
     */
    protected synchronized void sendPacket(byte[] payload) throws TelegramNetworkException {
        OutputStream out;
        int sequence;
        synchronized (lock) {
            out = outputStream;
            sequence = sendSequence++;
        }
        if (out == null) {
            throw new TelegramNetworkException("not connected");
        }
        // For example, a 20-byte payload gives a 32-byte packet: length 32, seq, the 20 bytes,
        // then a crc32 over the first 28 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(payload.length + 12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(payload.length + 12);
        buffer.putInt(sequence);
        buffer.put(payload);
        buffer.put(Stuff.crc32(buffer.array(), 0, payload.length + 8));
        try {
            out.write(buffer.array());
            out.flush();
        } catch (IOException e) {
            throw new TelegramNetworkException("send failed", e);
        }
    }

    private byte[] readPacket(DataInputStream inputStream, int expectedSequence) throws IOException, TelegramNetworkException {
        byte[] header = new byte[8];
        inputStream.readFully(header);
        int length = Stuff.readInt(header, 0);
        // length counts the whole packet, header and crc included, so 12 means an empty payload.
        // The 64 MiB cap bounds the allocation below, and the payload must be whole 4-byte words.
        if (length < 12 || length > MAX_PACKET_LENGTH || length % 4 != 0) {
            throw new TelegramNetworkException("invalid packet length " + length);
        }
        byte[] packet = Arrays.copyOf(header, length);
        inputStream.readFully(packet, 8, length - 8);
        // A crc mismatch ends the connection, because the stream can no longer be trusted to stay
        // in step.
        if (!Arrays.equals(Stuff.crc32(packet, 0, length - 4), Arrays.copyOfRange(packet, length - 4, length))) {
            throw new TelegramNetworkException("invalid packet crc32");
        }
        int sequence = Stuff.readInt(header, 4);
        if (sequence != expectedSequence) {
            logger.warn("packet seq {}, expected {}", sequence, expectedSequence);
        }
        // 16 = 8 header bytes + a 4-byte payload + 4 crc bytes.
        if (length == 16) {
            // A 4-byte payload is a transport error code such as -404.
            throw new TelegramNetworkException("transport error " + Stuff.readInt(packet, 8));
        }
        return Arrays.copyOfRange(packet, 8, length - 4);
    }

    private boolean isStopped(Socket current) {
        synchronized (lock) {
            return stopped || socket != current;
        }
    }

    private static void close(Socket current) {
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Handles one packet payload on the reading thread.
     */
    protected abstract void onPacket(byte[] payload) throws TelegramNetworkException;

    protected void onConnected() {
    }

    protected void onDisconnected(Exception cause) {
    }

    protected void onConnectionError(Exception cause) {
    }
}
