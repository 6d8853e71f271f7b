/*
 * Runs the client side of the MTProto authorization key exchange over the plaintext TCP client as
 * a state machine driven by connection and message callbacks. generate resets the state and
 * connects, onConnected sends the nonce request, and onNewMessage sends each reply, by its
 * constructor code, to a handler. Each handler first checks that the state is the stage it
 * expects, checks the nonces, then sends the next request and moves the state on. Any handler
 * exception resets the state to UNKNOWN and counts a try. Nonces, DH values and AES key data are
 * kept in fields from stage to stage, and each outgoing message gets an id from getNewMessageId,
 * which uses the server time offset learned in stage 3.
 */
package com.ixrero.mtproto.service.newnetwork;

import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.other.Stuff.AESKeyData;
import com.ixrero.mtproto.service.newnetwork.other.Stuff.AuthKeyGenerationState;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLSerializer;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramKeyGenerator extends TCPTelegramPlaintextClient {
    private static final Logger logger = LoggerFactory.getLogger(TelegramKeyGenerator.class);

    /**
     * Client nonce, filled with random bytes in onConnected; every server reply must echo it, and
     * after res_pq the replies must also echo serverNonce.
     */
    private byte[] nonce = new byte[16];
    private byte[] serverNonce = new byte[16];
    /**
     * Random 32-byte value sent only inside the encrypted pq_inner_data; it later derives keyData
     * and is the input for the new-nonce hash checks in stage 4.
     */
    private byte[] newNonce = new byte[32];
    /**
     * Current protocol stage; handlers act only in their expected stage, and generate returns a
     * key only when this is DONE.
     */
    private AuthKeyGenerationState state = AuthKeyGenerationState.UNKNOWN;
    private long stateLastChange = System.currentTimeMillis();
    /**
     * Counts failed attempts from handler exceptions and disconnects; onDisconnected moves to FAIL
     * once it reaches 10.
     */
    private int tries = 0;
    /**
     * Set only when res_pq lists no fingerprint accepted by Stuff.isValid.
     */
    private String reason = "unknown error";
    /**
     * Hex form of the accepted server fingerprint, passed to Stuff.encrypt with pq_inner_data.
     */
    private String fingerprint;
    /**
     * Derived in stage 3 from serverNonce and newNonce; dhGenRetry reuses it to encrypt its new
     * client data.
     */
    private AESKeyData keyData;

    /**
     * pq comes from res_pq; p and q are its factors, ordered so that p <= q.
     */
    private BigInteger pq, p, q;

    /**
     * Generator, prime modulus and server public value from stage 3, kept so that dhGenRetry can
     * compute a new key without new server parameters.
     */
    private BigInteger g, dh, ga;

    /**
     * b is the client secret exponent, gb = g^b mod dh is sent to the server, and gab = ga^b mod
     * dh is the shared secret that becomes authKey.
     */
    private BigInteger b,gb,gab;
    /**
     * authKey, authKeyAuxHash and authKeyId are all written together by setGAB.
     */
    private byte[] authKey;
    private long authKeyAuxHash;
    private long authKeyId;



    /**
     * Last id handed out, so that each new id is strictly greater than the one before it.
     */
    private long lastMessageId = 0;
    /**
     * Server time minus local time, in seconds; it is 0 until stage 3 sets it, and it shifts the
     * seconds part of message ids.
     */
    private long timeOffset = 0;

    /**
     * Clears authKey, sets the state to UNKNOWN and calls start; once start returns, authKey is
     * the result only if the state is DONE, otherwise null. Exceptions from start are ignored,
     * which also yields null.
     */
    public byte[] generate(String host, int port) {
        byte[] result = null;
        logger.debug("start auth_key generation");
        changeState(AuthKeyGenerationState.UNKNOWN);
        authKey = null;
        try {
            start(host, port);
        } catch (Exception e) {

        }

        if (state == AuthKeyGenerationState.DONE) {
            result = authKey;
        }

        return result;
    }


    /**
     * Stage 1: runs only from state UNKNOWN, sends the random nonce with the req_pq code and moves
     * to WAIT_PQ. A second connection while a run is under way throws, is logged and resets the
     * state.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        logger.debug("auth key generation stage 1");

        try {
            if (state != AuthKeyGenerationState.UNKNOWN) {
                throw new IllegalStateException("generation already running");
            }
            Stuff.random.nextBytes(nonce);
            // 20 bytes: a 4-byte constructor code plus the 16-byte nonce.
            ByteBuffer buffer = ByteBuffer.allocate(20);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(0x60469778); // req_pq
            buffer.put(nonce);
            send(getNewMessageId(), buffer.array());
            changeState(AuthKeyGenerationState.WAIT_PQ);
            logger.debug("waiting pq...");
        } catch (Exception e) {
            logger.warn("req_pq exception", e);
            changeState(AuthKeyGenerationState.UNKNOWN);
            tries++;
        }
    }

    /**
     * If the key is not DONE yet, waits one second and resets the state to UNKNOWN so that
     * onConnected's check passes on a later connection; after 10 tries it sets FAIL instead.
     */
    @Override
    protected void onDisconnected (Exception e) {
        super.onDisconnected(e);

        if (state != AuthKeyGenerationState.DONE) {
            if (tries < 10) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ee) {

                }

                changeState(AuthKeyGenerationState.UNKNOWN);
                tries++;
            } else {
                changeState(AuthKeyGenerationState.FAIL);
            }
        }
    }

    /**
     * Ignores connection errors; only onDisconnected and the handlers change the state and tries.
     */
    @Override
    protected void onConnectionError(Exception e) {
    }

    /**
     * Stores the shared secret as a 256-byte key, then splits its 20-byte SHA-1 digest: the first
     * 8 bytes, read little-endian, become authKeyAuxHash, and bytes 12 to 19 become authKeyId.
     */
    public void setGAB(BigInteger gab) {
        authKey = Stuff.bigIntegerToBytesWithPadding(gab, 256);
        byte[] bytes = Stuff.sha1(authKey);
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        authKeyAuxHash = byteBuffer.getLong();
        ((Buffer) byteBuffer).position(12);
        authKeyId = byteBuffer.getLong();
    }

    /**
     * Every state change goes through here so that stateLastChange stays in step with state.
     */
    public void changeState(AuthKeyGenerationState state) {
        this.state = state;
        stateLastChange = System.currentTimeMillis();
    }


    /**
     * The high 32 bits hold the seconds plus timeOffset, bits 22 to 31 hold the milliseconds, and
     * the low bits hold 4*r+100000 with r below 100000. Example: at 5250 ms with offset 0 the id
     * is (5<<32) | (250<<22) | (4r+100000). The low part is at most 499996, which is below 2^22,
     * and 999<<22 stays below 2^32, so the parts never overlap and the id is a multiple of 4.
     */
    private synchronized long getNewMessageId() {
        long time = System.currentTimeMillis();
        long newMessageId = ((time / 1000 + timeOffset) << 32) | ((time % 1000) << 22) | ((Stuff.random.nextInt(100000) << 2) + 100000);

        // Two calls in the same millisecond can produce an id that is not larger than the last
        // one; the fallback adds 100000 + 4r to the last id, so ids stay increasing and keep their
        // multiple-of-4 step.
        if (lastMessageId >= newMessageId) {
            newMessageId = lastMessageId + 100000 + (Stuff.random.nextInt(100000) << 2);
        }

        lastMessageId = newMessageId;
        return newMessageId;
    }

    @Override
    protected void onNewMessage(long messageId, ByteBuffer data) {
        // Reads the 4-byte constructor code at the buffer's current position; each handler reads
        // on from just after it.
        int code = data.getInt();
        switch (code) {
            case 0x05162463: // res_pq
                responsePQ(data);
                break;
            case 0xd0e8075c: // server_DH_params_ok
                serverDHParamsOk(data);
                break;
            case 0x79cb045d: // server_DH_params_fail
                serverDHParamsFail(data);
                break;
            case 0x3bcbf734: // dh_gen_ok
                dhGenOk(data);
                break;
            case 0x46dc1fb9: // dh_gen_retry
                dhGenRetry(data);
                break;
            case 0xa69dae02: // dh_gen_fail
                dhGenFail(data);
                break;
            default:
                // An unknown code changes neither state nor tries.
                logger.warn("unknown packet code in auth_key generation mode: {}", code);
                break;
        }
    }

    /**
     * Stage 2: checks the nonce, takes serverNonce and pq, picks a server fingerprint, factors pq,
     * and sends the encrypted pq_inner_data with p, q and the fingerprint, then waits in
     * WAIT_DHPARAMS.
     */
    private void responsePQ(ByteBuffer buffer) {
        logger.debug("auth key generation stage 2");
        try {
            if (state != AuthKeyGenerationState.WAIT_PQ) {
                throw new IllegalStateException("PQ in state != WAIT_PQ");
            }
            byte[] nonceFromServer = new byte[16];
            buffer.get(nonceFromServer);
            if (!Arrays.equals(nonce, nonceFromServer)) {
                throw new IllegalAccessException("invalid nonce");
            }
            logger.debug("nonce valid");

            buffer.get(serverNonce);
            // The signum-1 constructor reads the string bytes as an unsigned big-endian number.
            pq = new BigInteger(1, (byte[]) TL.getSerializer("string").get(buffer));

            // The fingerprints must come as a vector with this constructor; any other code throws
            // before the sizes are read.
            int vectorCode = buffer.getInt();
            if (vectorCode != 0x1cb5c415) {
                throw new IllegalAccessException("unknown vector code: " + vectorCode);
            }
            int vectorSize = buffer.getInt();

            fingerprint = null;
            byte[] currentFingerprint = new byte[8];
            // The first fingerprint that Stuff.isValid accepts is taken. After the break,
            // currentFingerprint still holds its raw bytes, and those bytes are later put into the
            // request, so the array must not be reused before then.
            for (int i = 0; i < vectorSize; i++) {
                buffer.get(currentFingerprint);
                String currentFingerprintString = Stuff.encodeHexString(currentFingerprint);
                if (Stuff.isValid(currentFingerprintString)) {
                    fingerprint = currentFingerprintString;
                    break;
                }
            }

            // No fingerprint matched: the state ends at FAIL without an exception, so tries is not
            // increased.
            if (fingerprint == null) {

                changeState(AuthKeyGenerationState.FAIL);
                reason = "Unknown server fingerprints";

                return;
            }

            logger.debug("fingerprint valid, pq: {}", pq);

            changeState(AuthKeyGenerationState.FACTORIZATION);

            // For example, if Stuff.factor returns 7 for pq 21, q is 3, and the swap makes p 3 and
            // q 7.
            p = Stuff.factor(pq);
            q = pq.divide(p);
            if (p.compareTo(q) == 1) {
                BigInteger t = p;
                p = q;
                q = t;
            }

            logger.debug("factorization done: p {}, q {}", p, q);

            Stuff.random.nextBytes(newNonce);

            TLSerializer stringSerializer = TL.getSerializer("string");
            // Only the bytes up to position are logged and encrypted, not the whole 255-byte
            // array.
            ByteBuffer pqInnerData = ByteBuffer.allocate(255);
            pqInnerData.order(ByteOrder.LITTLE_ENDIAN);
            pqInnerData.putInt(0x83c95aec); // p_q_inner_data
            stringSerializer.put(pqInnerData, pq.toByteArray());
            stringSerializer.put(pqInnerData, p.toByteArray());
            stringSerializer.put(pqInnerData, q.toByteArray());
            pqInnerData.put(nonce);
            pqInnerData.put(serverNonce);
            pqInnerData.put(newNonce);
            logger.debug("pq_inner_data: {}", Stuff.encodeHexString(pqInnerData.array(), 0, pqInnerData.position()));
            byte[] encryptedData = Stuff.encrypt(fingerprint, pqInnerData.array(), 0, pqInnerData.position());

            // Written into a 1000-byte buffer; flip and get then copy exactly the bytes that were
            // written into data.
            ByteBuffer reqDHParams = ByteBuffer.allocate(1000);
            reqDHParams.order(ByteOrder.LITTLE_ENDIAN);
            reqDHParams.putInt(0xd712e4be);
            reqDHParams.put(nonce);
            reqDHParams.put(serverNonce);
            stringSerializer.put(reqDHParams, p.toByteArray());
            stringSerializer.put(reqDHParams, q.toByteArray());
            reqDHParams.put(currentFingerprint);
            stringSerializer.put(reqDHParams, encryptedData);
            byte[] data = new byte[reqDHParams.position()];
            ((Buffer) reqDHParams).flip();
            reqDHParams.get(data);
            logger.debug("req_dh_params: {}", Stuff.encodeHexString(data));



            send(getNewMessageId(), data);

            changeState(AuthKeyGenerationState.WAIT_DHPARAMS);

        } catch (Exception e) {
            logger.warn("res_pq exception", e);
            changeState(AuthKeyGenerationState.UNKNOWN);
            tries++;
        }
    }

    /**
     * Stage 3: checks the plaintext nonces, decrypts the answer with keys made from the nonces,
     * checks its SHA-1 and the DH values, sets the time offset, computes gb and the auth key, and
     * sends the encrypted client_DH_inner_data.
     */
    private void serverDHParamsOk(ByteBuffer buffer) {
        logger.debug("auth key generation stage 3: ok");
        try {
            if (state != AuthKeyGenerationState.WAIT_DHPARAMS) {
                throw new IllegalStateException("server dh params ok on illegal state: " + state + " != WAIT_DHPARAMS");
            }
            byte[] nonceFromServer = new byte[16];
            byte[] serverNonceFromServer = new byte[16];
            buffer.get(nonceFromServer);
            buffer.get(serverNonceFromServer);
            if (!Arrays.equals(nonce, nonceFromServer) || !Arrays.equals(serverNonce, serverNonceFromServer)) {
                throw new IllegalAccessException("invalid nonce");
            }
            logger.debug("nonces in plaintext valid");

            TLSerializer stringSerializer = TL.getSerializer("string");

            byte[] encryptedAnswer = (byte[]) stringSerializer.get(buffer);

            keyData = Stuff.genAESKeyData(serverNonce, newNonce);
            ByteBuffer serverDHInnerData = Stuff.decryptAES(encryptedAnswer, keyData);

            logger.debug("decrypted data: {}", Stuff.encodeHexString(serverDHInnerData.array(), 0, serverDHInnerData.remaining()));

            // The decrypted block is a 20-byte SHA-1 followed by the answer; answerStart marks
            // where the hashed part begins.
            byte[] hashFromServer = new byte[20];
            serverDHInnerData.get(hashFromServer);
            int answerStart = serverDHInnerData.position();
            // The constructor code is not compared here, but it lies inside the hashed range
            // checked below.
            serverDHInnerData.getInt(); // server_DH_inner_data
            serverDHInnerData.get(nonceFromServer);
            serverDHInnerData.get(serverNonceFromServer);

            logger.debug("nonce: {}, server_nonce: {}", Stuff.encodeHexString(nonce), Stuff.encodeHexString(serverNonce));
            logger.debug("nonce: {}, server_nonce: {}", Stuff.encodeHexString(nonceFromServer), Stuff.encodeHexString(serverNonceFromServer));

            if (!Arrays.equals(nonce, nonceFromServer) || !Arrays.equals(serverNonce, serverNonceFromServer)) {
                throw new IllegalAccessException("invalid nonce");
            }
            logger.debug("nonces in decrypted answer valid");

            g = BigInteger.valueOf(serverDHInnerData.getInt());

            dh = new BigInteger(1, (byte[]) stringSerializer.get(serverDHInnerData));
            ga = new BigInteger(1, (byte[]) stringSerializer.get(serverDHInnerData));

            int serverTime = serverDHInnerData.getInt();

            // The hash covers only answerStart up to just after serverTime, so any padding after
            // that is left out of it.
            int answerEnd = serverDHInnerData.position();
            // array() returns the whole backing array, so arrayOffset is added to start at the
            // right byte.
            byte[] answerHash = Stuff.sha1(serverDHInnerData.array(), serverDHInnerData.arrayOffset() + answerStart, answerEnd - answerStart);
            if (!Arrays.equals(hashFromServer, answerHash)) {
                throw new IllegalAccessException("invalid answer hash");
            }

            checkDHParams(g, dh);
            checkDHValue(ga, dh);

            // Example: server time 1000 and local time 995 give an offset of 5 seconds for later
            // message ids.
            timeOffset = serverTime - (int)(System.currentTimeMillis() / 1000);

            b = Stuff.getRandomForDH();
            gb = g.modPow(b, dh);
            // gb must pass the same range check as the server's ga before it is sent.
            checkDHValue(gb, dh);
            gab = ga.modPow(b, dh);

            logger.debug("generated auth_key");
            setGAB(gab);

            ByteBuffer clientDHInnerData = ByteBuffer.allocate(1000);
            clientDHInnerData.order(ByteOrder.LITTLE_ENDIAN);
            clientDHInnerData.putInt(0x6643b654); // client_DH_inner_data
            clientDHInnerData.put(nonce);
            clientDHInnerData.put(serverNonce);
            // retry_id is 0 on the first attempt; dhGenRetry sends the previous key's aux hash in
            // this place.
            clientDHInnerData.putLong(0);
            stringSerializer.put(clientDHInnerData, gb.toByteArray());

            // A 20-byte SHA-1 of the inner data is put in front of it before AES encryption.
            ByteBuffer clientDHInnerDataWithHash = ByteBuffer.allocate(clientDHInnerData.position() + 20);
            clientDHInnerDataWithHash.put(Stuff.sha1(clientDHInnerData.array(), 0, clientDHInnerData.position()));
            clientDHInnerDataWithHash.put(clientDHInnerData.array(), 0, clientDHInnerData.position());
            byte[] encData = (Stuff.encryptAES(clientDHInnerDataWithHash.array(), keyData)).array();

            // The 100 extra bytes leave room for the 36-byte header and the string length prefix
            // and padding added around encData.
            ByteBuffer setClientDHParams = ByteBuffer.allocate(encData.length + 100);
            setClientDHParams.order(ByteOrder.LITTLE_ENDIAN);
            setClientDHParams.putInt(0xf5045f1f); // set_client_DH_params
            setClientDHParams.put(nonce);
            setClientDHParams.put(serverNonce);
            stringSerializer.put(setClientDHParams, encData);
            byte[] data = new byte[setClientDHParams.position()];
            ((Buffer) setClientDHParams).flip();
            setClientDHParams.get(data);

            send(getNewMessageId(), data);

            changeState(AuthKeyGenerationState.WAIT_DH_GEN);

        } catch (Exception e) {
            logger.warn("dh_params_ok exception", e);
            changeState(AuthKeyGenerationState.UNKNOWN);
            tries++;
        }
    }

    /**
     * Only checks the state: in WAIT_DHPARAMS it returns and the state stays as it is; in any
     * other state it resets to UNKNOWN and counts a try.
     */
    private void serverDHParamsFail(ByteBuffer buffer) {
        logger.debug("auth key generation stage 3: fail");
        try {
            if (state != AuthKeyGenerationState.WAIT_DHPARAMS) {
                throw new IllegalStateException("server dh params ok on illegal state: " + state + " != WAIT_DHPARAMS");
            }
        } catch (Exception e) {
            logger.warn("dh_params_fail exception", e);
            changeState(AuthKeyGenerationState.UNKNOWN);
            tries++;
        }
    }

    /**
     * Stage 4: checks the nonces and compares new_nonce_hash1 with the value computed from
     * newNonce and the new key's aux hash; on a match it sets DONE and stops the client.
     */
    private void dhGenOk(ByteBuffer buffer) {
        logger.debug("auth key generation stage 4: ok");
        try {
            if (state != AuthKeyGenerationState.WAIT_DH_GEN) {
                throw new IllegalStateException("server dh params ok on illegal state: " + state + " != WAIT_DH_GEN");
            }
            byte[] nonceFromServer = new byte[16];
            byte[] serverNonceFromServer = new byte[16];
            buffer.get(nonceFromServer);
            buffer.get(serverNonceFromServer);
            if (!Arrays.equals(nonce, nonceFromServer) || !Arrays.equals(serverNonce, serverNonceFromServer)) {
                throw new IllegalAccessException("invalid nonce");
            }
            byte[] newNonceHash1 = new byte[16];
            buffer.get(newNonceHash1);
            byte[] newNonceHashValid = Stuff.calcNewNonceHash(authKeyAuxHash, newNonce, 1);
            if (!Arrays.equals(newNonceHash1, newNonceHashValid)) {
                throw new IllegalAccessException("invalid newNonceHash");
            }

            // DONE is set before stop, so if stopping leads to onDisconnected, that method sees
            // DONE and does not retry.
            changeState(AuthKeyGenerationState.DONE);
            logger.debug("auth key generation done");
            stop();

        } catch (Exception e) {
            logger.warn("dh_gen_ok exception", e);
            changeState(AuthKeyGenerationState.UNKNOWN);
            tries++;
        }
    }

    /**
     * The server asked for a new attempt: checks new_nonce_hash2, picks a new b, builds a new key
     * from the same g, dh and ga, and sends new client data encrypted with the same keyData.
     */
    private void dhGenRetry(ByteBuffer buffer) {
        logger.debug("auth key generation stage 4: retry");
        try {
            if (state != AuthKeyGenerationState.WAIT_DH_GEN) {
                throw new IllegalStateException("server dh params ok on illegal state: " + state + " != WAIT_DH_GEN");
            }
            // Read before setGAB replaces authKeyAuxHash, so this holds the aux hash of the key
            // the server rejected.
            long retry_id = authKeyAuxHash;

            byte[] nonceFromServer = new byte[16];
            byte[] serverNonceFromServer = new byte[16];
            buffer.get(nonceFromServer);
            buffer.get(serverNonceFromServer);
            if (!Arrays.equals(nonce, nonceFromServer) || !Arrays.equals(serverNonce, serverNonceFromServer)) {
                throw new IllegalAccessException("invalid nonce");
            }
            byte[] newNonceHash2 = new byte[16];
            buffer.get(newNonceHash2);
            // Index 2 is checked against the aux hash of the rejected key, because setGAB has not
            // run yet at this point.
            byte[] newNonceHashValid = Stuff.calcNewNonceHash(authKeyAuxHash, newNonce, 2);
            if (!Arrays.equals(newNonceHash2, newNonceHashValid)) {
                throw new IllegalAccessException("invalid newNonceHash");
            }

            b = Stuff.getRandomForDH();
            gb = g.modPow(b, dh);
            checkDHValue(gb, dh);
            gab = ga.modPow(b, dh);

            logger.debug("generated auth_key");
            setGAB(gab);

            TLSerializer stringSerializer = TL.getSerializer("string");

            ByteBuffer clientDHInnerData = ByteBuffer.allocate(1000);
            clientDHInnerData.order(ByteOrder.LITTLE_ENDIAN);
            clientDHInnerData.putInt(0x6643b654); // client_DH_inner_data
            clientDHInnerData.put(nonce);
            clientDHInnerData.put(serverNonce);
            clientDHInnerData.putLong(retry_id);
            stringSerializer.put(clientDHInnerData, gb.toByteArray());

            ByteBuffer clientDHInnerDataWithHash = ByteBuffer.allocate(clientDHInnerData.position() + 20);
            clientDHInnerDataWithHash.put(Stuff.sha1(clientDHInnerData.array(), 0, clientDHInnerData.position()));
            clientDHInnerDataWithHash.put(clientDHInnerData.array(), 0, clientDHInnerData.position());
            byte[] encData = (Stuff.encryptAES(clientDHInnerDataWithHash.array(), keyData)).array();

            ByteBuffer setClientDHParams = ByteBuffer.allocate(encData.length + 100);
            setClientDHParams.order(ByteOrder.LITTLE_ENDIAN);
            setClientDHParams.putInt(0xf5045f1f); // set_client_DH_params
            setClientDHParams.put(nonce);
            setClientDHParams.put(serverNonce);
            stringSerializer.put(setClientDHParams, encData);
            byte[] data = new byte[setClientDHParams.position()];
            ((Buffer) setClientDHParams).flip();
            setClientDHParams.get(data);

            send(getNewMessageId(), data);

            // Stays in WAIT_DH_GEN so that the next dh_gen reply is accepted.
            changeState(AuthKeyGenerationState.WAIT_DH_GEN);

        } catch (Exception e) {
            logger.warn("dh_gen_retry exception", e);
            changeState(AuthKeyGenerationState.UNKNOWN);
            tries++;
        }
    }

    /**
     * Only checks the state: in WAIT_DH_GEN it returns and the state stays as it is; in any other
     * state it resets to UNKNOWN and counts a try.
     */
    private void dhGenFail(ByteBuffer buffer) {
        logger.debug("auth key generation stage 4: fail");
        try {
            if (state != AuthKeyGenerationState.WAIT_DH_GEN) {
                throw new IllegalStateException("server dh params ok on illegal state: " + state + " != WAIT_DH_GEN");
            }
        } catch (Exception e) {
            logger.warn("dh_gen_fail exception", e);
            changeState(AuthKeyGenerationState.UNKNOWN);
            tries++;
        }
    }

    /**
     * dh must be exactly 2048 bits long and prime, and (dh-1)/2 must also be prime, each test with
     * certainty 64. Then dh modulo a small number must give the residues listed for g; only g from
     * 2 to 7 can pass.
     */
    private static void checkDHParams(BigInteger g, BigInteger dh) throws IllegalAccessException {
        if (dh.bitLength() != 2048 || !dh.isProbablePrime(64)
                || !dh.subtract(BigInteger.ONE).shiftRight(1).isProbablePrime(64)) {
            throw new IllegalAccessException("invalid dh_prime");
        }
        boolean valid;
        int r;
        // Example: g = 3 needs dh mod 3 = 2, and g = 6 needs dh mod 24 to be 19 or 23. g = 4
        // passes with no further condition, and any other g fails.
        switch (g.intValue()) {
            case 2:
                valid = dh.mod(BigInteger.valueOf(8)).intValue() == 7;
                break;
            case 3:
                valid = dh.mod(BigInteger.valueOf(3)).intValue() == 2;
                break;
            case 4:
                valid = true;
                break;
            case 5:
                r = dh.mod(BigInteger.valueOf(5)).intValue();
                valid = r == 1 || r == 4;
                break;
            case 6:
                r = dh.mod(BigInteger.valueOf(24)).intValue();
                valid = r == 19 || r == 23;
                break;
            case 7:
                r = dh.mod(BigInteger.valueOf(7)).intValue();
                valid = r == 3 || r == 5 || r == 6;
                break;
            default:
                valid = false;
                break;
        }
        if (!valid) {
            throw new IllegalAccessException("invalid g: " + g);
        }
    }

    /**
     * Accepts only 2^1984 < value < dh - 2^1984, which rejects values close to 0 or close to dh.
     * Both bounds are exclusive, so value = 2^1984 throws.
     */
    private static void checkDHValue(BigInteger value, BigInteger dh) throws IllegalAccessException {
        BigInteger min = BigInteger.ONE.shiftLeft(2048 - 64);
        if (value.compareTo(min) <= 0 || value.compareTo(dh.subtract(min)) >= 0) {
            throw new IllegalAccessException("invalid dh value");
        }
    }

    private void onGenerationFail() {

    }
}
