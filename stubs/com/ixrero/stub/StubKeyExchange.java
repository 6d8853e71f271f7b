/*
 * Server side of the MTProto auth key exchange for the stand-in MTProto server (tests and local
 * runs only; not the real service). One instance per TCP connection.
 */
package com.ixrero.stub;

import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLSerializer;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Runs the server half of an MTProto auth key exchange for one connection. handle picks a step by
 * the plaintext constructor: resPQ stores the client nonce, a fresh server nonce and pq;
 * serverDHParams checks them, RSA-decrypts the inner data and returns g_a under a temporary AES
 * key; dhGen derives the auth key from g_b and registers it with the server. The steps must come
 * in that order, since each reads fields the previous one set.
 */
class StubKeyExchange {

    /** RFC 3526, 2048-bit MODP group: a safe prime. */
    static final BigInteger DH_PRIME = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A0879"
            + "8E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B"
            + "0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA4836"
            + "1C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804"
            + "F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6"
            + "955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    static final int DH_G = 4;
    private static final BigInteger DH_MIN = BigInteger.ONE.shiftLeft(2048 - 64);

    private final MTProtoStubServer server;
    private final TLSerializer string = TL.getSerializer("string");
    private byte[] nonce;
    private final byte[] serverNonce = new byte[16];
    private final byte[] newNonce = new byte[32];
    private BigInteger pq;
    private BigInteger a;
    private Stuff.AESKeyData tmpKey;

    StubKeyExchange(MTProtoStubServer server) {
        this.server = server;
    }

    /**
     * Answers one plaintext message of the exchange.
     */
    byte[] handle(ByteBuffer message) {
        int constructor = message.getInt();
        switch (constructor) {
            // Only req_pq is answered. The public MTProto server also accepts req_pq_multi, which
            // this stub rejects as unexpected.
            case 0x60469778:
                return resPQ(message);
            case 0xd712e4be:
                return serverDHParams(message);
            case 0xf5045f1f:
                return dhGen(message);
            default:
                throw new IllegalArgumentException("unexpected plaintext message " + Integer.toHexString(constructor));
        }
    }

    private byte[] resPQ(ByteBuffer message) {
        nonce = new byte[16];
        message.get(nonce);
        Stuff.random.nextBytes(serverNonce);
        // Both factors below 2^31, so that pq fits the client's 63-bit factorization.
        BigInteger p = BigInteger.probablePrime(31, Stuff.random);
        BigInteger q;
        do {
            q = BigInteger.probablePrime(31, Stuff.random);
        } while (q.equals(p));
        pq = p.multiply(q);
        ByteBuffer out = buffer(100);
        out.putInt(0x05162463);
        out.put(nonce);
        out.put(serverNonce);
        string.put(out, pq.toByteArray());
        out.putInt(0x1cb5c415);
        out.putInt(1);
        out.put(server.getFingerprintBytes());
        return bytes(out);
    }

    private byte[] serverDHParams(ByteBuffer message) {
        checkNonces(message);
        BigInteger p = new BigInteger(1, (byte[]) string.get(message));
        BigInteger q = new BigInteger(1, (byte[]) string.get(message));
        byte[] fingerprint = new byte[8];
        message.get(fingerprint);
        if (!Arrays.equals(fingerprint, server.getFingerprintBytes()) || !p.multiply(q).equals(pq)) {
            throw new IllegalArgumentException("wrong fingerprint or factors");
        }
        byte[] data = Stuff.bigIntegerToBytesWithPadding(
                server.decryptRSA(new BigInteger(1, (byte[]) string.get(message))), 255);
        ByteBuffer inner = ByteBuffer.wrap(data, 20, data.length - 20);
        inner.order(ByteOrder.LITTLE_ENDIAN);
        if (inner.getInt() != 0x83c95aec) {
            throw new IllegalArgumentException("not p_q_inner_data");
        }
        string.get(inner);
        string.get(inner);
        string.get(inner);
        byte[] innerNonce = new byte[16];
        byte[] innerServerNonce = new byte[16];
        inner.get(innerNonce);
        inner.get(innerServerNonce);
        inner.get(newNonce);
        checkHash(data, inner.position());
        if (!Arrays.equals(innerNonce, nonce) || !Arrays.equals(innerServerNonce, serverNonce)) {
            throw new IllegalArgumentException("wrong nonce in p_q_inner_data");
        }

        BigInteger ga;
        do {
            a = new BigInteger(2048, Stuff.random);
            ga = BigInteger.valueOf(DH_G).modPow(a, DH_PRIME);
        } while (!inRange(ga));

        ByteBuffer answer = buffer(600);
        answer.putInt(0xb5890dba); // server_DH_inner_data
        answer.put(nonce);
        answer.put(serverNonce);
        answer.putInt(DH_G);
        string.put(answer, Stuff.bigIntegerToBytesWithPadding(DH_PRIME, 256));
        string.put(answer, Stuff.bigIntegerToBytesWithPadding(ga, 256));
        answer.putInt((int) (System.currentTimeMillis() / 1000));
        byte[] answerBytes = bytes(answer);
        ByteBuffer withHash = ByteBuffer.allocate(answerBytes.length + 20);
        withHash.put(Stuff.sha1(answerBytes));
        withHash.put(answerBytes);
        tmpKey = Stuff.genAESKeyData(serverNonce, newNonce);
        byte[] encrypted = Stuff.encryptAES(withHash.array(), tmpKey).array();

        ByteBuffer out = buffer(encrypted.length + 100);
        out.putInt(0xd0e8075c); // server_DH_params_ok
        out.put(nonce);
        out.put(serverNonce);
        string.put(out, encrypted);
        return bytes(out);
    }

    private byte[] dhGen(ByteBuffer message) {
        checkNonces(message);
        if (tmpKey == null) {
            throw new IllegalStateException("set_client_DH_params before req_DH_params");
        }
        ByteBuffer data = Stuff.decryptAES((byte[]) string.get(message), tmpKey);
        ((Buffer) data).position(20);
        if (data.getInt() != 0x6643b654) {
            throw new IllegalArgumentException("not client_DH_inner_data");
        }
        checkNonces(data);
        data.getLong(); // retry_id
        BigInteger gb = new BigInteger(1, (byte[]) string.get(data));
        checkHash(data.array(), data.position());
        if (!inRange(gb)) {
            throw new IllegalArgumentException("g_b out of range");
        }
        byte[] authKey = Stuff.bigIntegerToBytesWithPadding(gb.modPow(a, DH_PRIME), 256);
        server.addAuthKey(authKey);
        ByteBuffer hash = ByteBuffer.wrap(Stuff.sha1(authKey));
        hash.order(ByteOrder.LITTLE_ENDIAN);
        long auxHash = hash.getLong();

        ByteBuffer out = buffer(52);
        // This stub always answers dh_gen_ok and never checks retry_id. An MTProto server may also
        // answer dh_gen_retry or dh_gen_fail.
        out.putInt(0x3bcbf734); // dh_gen_ok
        out.put(nonce);
        out.put(serverNonce);
        out.put(Stuff.calcNewNonceHash(auxHash, newNonce, 1));
        tmpKey = null;
        return bytes(out);
    }

    private void checkNonces(ByteBuffer message) {
        byte[] messageNonce = new byte[16];
        byte[] messageServerNonce = new byte[16];
        message.get(messageNonce);
        message.get(messageServerNonce);
        if (nonce == null || !Arrays.equals(messageNonce, nonce) || !Arrays.equals(messageServerNonce, serverNonce)) {
            throw new IllegalArgumentException("wrong nonce");
        }
    }

    /**
     * data holds SHA1(inner) followed by inner, which ends at end.
     */
    private static void checkHash(byte[] data, int end) {
        if (!Arrays.equals(Arrays.copyOf(data, 20), Stuff.sha1(data, 20, end - 20))) {
            throw new IllegalArgumentException("wrong hash of inner data");
        }
    }

    private static boolean inRange(BigInteger value) {
        return value.compareTo(DH_MIN) > 0 && value.compareTo(DH_PRIME.subtract(DH_MIN)) < 0;
    }

    private static ByteBuffer buffer(int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
