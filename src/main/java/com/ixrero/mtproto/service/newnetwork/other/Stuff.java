/*
 * Gathers the static helpers of the secure transport: factoring a number into two divisors,
 * unsigned and little-endian byte conversions, hex and CRC32 encoding, SHA-1 and MD5 digests, RSA
 * encryption of handshake data with a built-in public key, AES key derivation, and chained AES
 * block encryption and decryption. A file copy and a photo downscaler are also included.
 * genAESKeyData derives a temporary key from two nonces, and calcKey derives per-message keys from
 * an auth key and the output of calcMsgKey. Both return AESKeyData, which encryptAES and
 * decryptAES consume. The shared SecureRandom feeds factoring, RSA padding and DH randomness.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.ixrero.mtproto.exception.EncryptionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stuff {

    private static final Logger logger = LoggerFactory.getLogger(Stuff.class);

    private static final BigInteger ZERO = BigInteger.valueOf(0);
    private static final BigInteger ONE = BigInteger.valueOf(1);
    private static final BigInteger TWO = BigInteger.valueOf(2);

    /**
     * Public and reassignable, so replacing it changes the randomness used by factoring, RSA
     * padding and getRandomForDH alike.
     */
    public static Random random = new SecureRandom();

    /**
     * Built with a double-brace initializer, which creates an anonymous HashSet subclass holding
     * six fixed type-name strings; the set stays mutable.
     */
    public static Set<String> nonConfirmedMessages = new HashSet<String>() {{
        add("hello");
        add("world");
        add("Pong");
        add("BadMsgNotification");
        add("MessageContainer");
        add("NewSession");
    }};

    /**
     * Each constant overrides toString with a readable phrase; ordinals follow declaration order,
     * from UNKNOWN through the three waits to FAIL and DONE.
     */
    public enum AuthKeyGenerationState
    {
        UNKNOWN {
            @Override
            public String toString() {
                return "unknown state";
            }
        },
        WAIT_PQ {
            @Override
            public String toString() {
                return "waiting response on PQ request";
            }
        },
        FACTORIZATION {
            @Override
            public String toString() {
                return "factorization";
            }
        },
        WAIT_DHPARAMS {
            @Override
            public String toString() {
                return "waiting response on DH params request";
            }
        },
        WAIT_DH_GEN {
            @Override
            public String toString() {
                return "waiting response on DH generation";
            }
        },
        FAIL {
            @Override
            public String toString() {
                return "auth key generation failed";
            }
        },
        DONE {
            @Override
            public String toString() {
                return "generation done";
            }
        }
    }

    /**
     * Uses Floyd cycle detection on f(v) = v*v + j mod N, comparing gcd(x - y, N) after every
     * round. When x and y meet, x - y is zero and gcd gives N itself, which is returned unchanged.
     * The loop has no iteration limit.
     */
    public static BigInteger factorPollard(BigInteger N) {
        // Pollard's rho: returns a divisor of N greater than 1

        BigInteger j, x, y, d;

        // random constant of the polynomial x^2 + j

        j = new BigInteger(N.bitLength(), random);

        // random starting point

        x = new BigInteger(N.bitLength(), random);

        // Starting y equal to x makes the first comparison one step of x against two steps of y.
        y = x;

        while (true) {
            // x moves one step, y moves two steps
            x = x.multiply(x);
            // Reducing after both the square and the addition keeps each value below N, so no
            // intermediate grows past about twice N's bit length.
            x = x.mod(N);
            x = x.add(j);
            x = x.mod(N);

            y = y.multiply(y);
            y = y.mod(N);
            y = y.add(j);
            y = y.mod(N);

            y = y.multiply(y);
            y = y.mod(N);
            y = y.add(j);
            y = y.mod(N);


            // BigInteger.gcd uses absolute values, so a negative difference gives the same
            // divisor.
            d = x.subtract(y).gcd(N);

            if (d.compareTo(ONE) == 0) continue;

            return d;
        }
    }

    /**
     * The round trip through longValue equals N only when N fits in a signed 64-bit long; for
     * example 2^64 truncates to 0 and goes to factorPollard.
     */
    public static BigInteger factor(BigInteger N) {
        if (BigInteger.valueOf(N.longValue()).equals(N)) {
            return BigInteger.valueOf(findSmallMultiplierLopatin(N.longValue()));
        }
        return factorPollard(N);
    }

    /**
     * Pollard rho with Brent's cycle check on long values, using v*v + q mod what. The product is
     * formed by doubling and adding so that no full 128-bit product is ever needed. Every sum
     * stays below 2*what, which fits a long while what is below 2^62.
     */
    public static long findSmallMultiplierLopatin(long what) {
        long g = 0;
        // Makes up to three attempts with limits of 2^18, 2^19 and 2^20 steps, each with a fresh
        // constant and start.
        for(int i = 0; i < 3; i++) {
            // The masked value lies in 0..15, so q lies in 17..32.
            int q = (random.nextInt(128) & 15) + 17;
            long x = random.nextInt(1000000000) + 1;
            long y = x;
            int lim = 1 << (i + 18);
            int j;
            for(j = 1; j < lim; j++) {
                long a = x;
                long b = x;
                long c = q;

                // Binary multiplication: a doubles mod what while b is shifted right, and each set
                // bit of b adds the current a into c, so c ends as q + x*x mod what.
                while(b != 0) {
                    if((b & 1) != 0) {
                        c += a;
                        if(c >= what) {
                            c -= what;
                        }
                    }
                    a += a;
                    if(a >= what) {
                        a -= what;
                    }
                    b >>= 1;
                }

                x = c;
                long z = x < y ? y - x : x - y;
                g = GCD(z, what);
                if(g != 1) {
                    break;
                }
                // j & (j - 1) is zero only at powers of two, so y is reset to x at steps 1, 2, 4,
                // 8 and so on, which is Brent's way of detecting the cycle.
                if((j & (j - 1)) == 0) {
                    y = x;
                }
            }
            // A gcd equal to what is no proper divisor, so the next, longer attempt is run.
            if(g > 1 && g < what) {
                break;
            }
        }

        // Returns the smaller divisor. For example, what = 15 and g = 5 give p = 3 and return 3.
        // If no proper divisor was found, g is 1 or what, and the result is 1.
        long p = what / g;
        return Math.min(p, g);
    }

    /**
     * Binary GCD that strips every factor of two from both values each round, then subtracts the
     * smaller from the larger. Common powers of two are therefore dropped: GCD(4, 6) gives 1,
     * while for odd inputs the result is the usual one. A zero argument returns the other value.
     */
    public static long GCD(long a, long b) {
        while(a != 0 && b != 0) {
            while((b & 1) == 0) {
                b >>= 1;
            }
            while((a & 1) == 0) {
                a >>= 1;
            }
            if(a > b) {
                a -= b;
            } else {
                b -= a;
            }
        }
        return b == 0 ? a : b;
    }

    /**
     * Fermat's method: it raises a from floor(sqrt(n)) until a*a - n is a perfect square b*b,
     * which gives the factor a - b. It stops early once the gap a - b shrinks by less than 30 in
     * one step, and then switches to downward trial division.
     */
    public static BigInteger factorOld(BigInteger n) {
        BigInteger root_n, result;
        BigInteger diff, mod, b, b_sq;
        root_n = sqrt(n);
        b_sq = root_n.multiply(root_n);
        b_sq = b_sq.subtract(n);
        b = sqrt(b_sq);
        BigInteger diffgo = root_n.subtract(b);
        mod = new BigInteger("30");
        BigInteger error_diff = root_n.subtract(b);
        error_diff = error_diff.add(mod);
        // error_diff holds the previous gap, so the loop continues only while the gap still drops
        // by at least 30 per step.
        while (sqrt(b_sq).pow(2).equals(b_sq) == false && error_diff.subtract(diffgo).compareTo(mod) > -1) {
            root_n = root_n.add(BigInteger.ONE);
            b_sq = root_n.multiply(root_n);
            b_sq = b_sq.subtract(n);
            b = sqrt(b_sq);
            error_diff = diffgo;
            diffgo = root_n.subtract(b);
        }
        boolean found = sqrt(b_sq).pow(2).equals(b_sq);
        if (found) {
            result = diffgo;
        } else {
            // fall back to trial division by odd numbers going down
            found = false;
            // Chooses an odd starting point above the gap, because the loop subtracts 2 before
            // testing. A gap of 10 gives 12, then 13, so 11 is tested first; a gap of 9 gives 11,
            // so 9 is tested first.
            diff = diffgo.add(TWO);
            mod = diff.remainder(TWO);
            if (mod.intValue() == 0)
                diff = diff.add(BigInteger.ONE);
            // Terminates at worst at diff = 1, which divides every n.
            while (found == false) {
                diff = diff.subtract(TWO);
                mod = n.remainder(diff);
                if (mod.equals(BigInteger.ZERO))
                    found = true;
            }
            result = diff;
        }

        return result;
    }

    /**
     * Digit-by-digit integer square root that returns floor(sqrt(n)). m starts at bit 2*bitLength,
     * an even power of two and so a power of four above n, and moves down two bits per step while
     * r gains one result bit. For example, n = 10 gives 3, and n = 0 gives 0.
     */
    public static BigInteger sqrt(BigInteger n) {
        // bitwise integer square root
        BigInteger r = BigInteger.ZERO;
        BigInteger m = r.setBit(n.bitLength() * 2);
        do {
            BigInteger nr = r.add(m);
            if (nr.compareTo(n) <= 0) {
                n = n.subtract(nr);
                r = nr.add(m);
            }
            r = r.shiftRight(1);
            m = m.shiftRight(2);
        } while (m.bitCount() != 0);
        return r;
    }

    /**
     * Produces an unsigned big-endian value of exactly len bytes. toByteArray is two's complement
     * and may carry one leading zero sign byte. That byte is dropped when it is the only excess,
     * shorter values are left-padded with zeros, and anything longer throws
     * BufferOverflowException. For example, 0x80 with len 1 is [0x00, 0x80], which is trimmed to
     * [0x80].
     */
    public static byte[] bigIntegerToBytesWithPadding(BigInteger what, int len) {
        byte[] buff = what.toByteArray();
        int diff = len - buff.length;
        if (diff == 0) {
            // On an exact fit, the array from toByteArray is returned itself.
            return buff;
        }
        else if (diff == -1) {
            if (buff[0] != 0) {
                throw new BufferOverflowException();
            }
            else {
                // drop the leading sign byte
                return Arrays.copyOfRange(buff, 1, len + 1);
            }
        }
        else if (diff > 0) {
            ByteBuffer buffer = ByteBuffer.allocate(len);
            for (int i = 0; i < diff; i++) {
                buffer.put((byte) 0);
            }
            buffer.put(buff);
            return buffer.array();
        }
        else {
            throw new BufferOverflowException();
        }
    }

    /**
     * BigInteger(2048, random) is uniform over 0 to 2^2048 - 1, so the value may have fewer than
     * 2048 significant bits.
     */
    public static BigInteger getRandomForDH() {
        // random 2048-bit number
        return new BigInteger (2048, random);
    }

    /**
     * The buffer is sized for the nonce plus one marker byte plus eight hash bytes; a 32-byte
     * nonce gives a 41-byte input.
     */
    public static byte[] calcNewNonceHash(long auxHash, byte[] newNonce, int marker) {
        // SHA1 of new_nonce, one marker byte and the auxiliary hash; the last 128 bits are kept
        ByteBuffer data = ByteBuffer.allocate(newNonce.length + 1 + 8);
        // Little-endian order writes auxHash low byte first; only the low eight bits of marker are
        // stored.
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.put(newNonce);
        data.put((byte)marker);
        data.putLong(auxHash);

        byte[] result = sha1(data.array());
        result = Arrays.copyOfRange(result, 4, 20);
        return result;
    }

    /**
     * Derives the AES key and IV from the 16-byte msgKey and four windows of authKey. The windows
     * start at offset 0 for the client and 8 otherwise, and each window is hashed with SHA-1 over
     * a 48-byte input. With the offset of 8, the last window ends at byte 136, so authKey needs at
     * least 136 bytes. A msgKey longer than 16 bytes overflows the 48-byte buffers.
     */
    public static AESKeyData calcKey(byte[] authKey, byte[] msgKey, boolean client) {
        int x = 0;
        if (!client) {
            x = 8;
        }

        ByteBuffer buffer = ByteBuffer.allocate(48);
        buffer.put(msgKey);
        buffer.put(authKey, x, 32);
        byte[] sha1_a = sha1(buffer.array());

        buffer = ByteBuffer.allocate(48);
        buffer.put(authKey, 32 + x, 16);
        buffer.put(msgKey);
        buffer.put(authKey, 48 + x, 16);
        byte[] sha1_b = sha1(buffer.array());

        buffer = ByteBuffer.allocate(48);
        buffer.put(authKey, 64 + x, 32);
        buffer.put(msgKey);
        byte[] sha1_c = sha1(buffer.array());

        buffer = ByteBuffer.allocate(48);
        buffer.put(msgKey);
        buffer.put(authKey, 96 + x, 32);
        byte[] sha1_d = sha1(buffer.array());

        // Key = 8 bytes of sha1_a, 12 of sha1_b and 12 of sha1_c, for 32 bytes in total.
        ByteBuffer aesKey = ByteBuffer.allocate(32);
        aesKey.put(sha1_a, 0, 8);
        aesKey.put(sha1_b, 8, 12);
        aesKey.put(sha1_c, 4, 12);

        // IV = 12 + 8 + 4 + 8 bytes, for 32; the first and second halves serve as the two chaining
        // vectors in encryptAES and decryptAES.
        ByteBuffer aesIv = ByteBuffer.allocate(32);
        aesIv.put(sha1_a, 8, 12);
        aesIv.put(sha1_b, 0, 8);
        aesIv.put(sha1_c, 16, 4);
        aesIv.put(sha1_d, 0, 8);

        AESKeyData aesKeyData = new AESKeyData();
        aesKeyData.key = aesKey.array();
        aesKeyData.iv = aesIv.array();

        return aesKeyData;
    }

    /**
     * auth_key_id: bytes 12..19 of SHA1(authKey), read little-endian.
     */
    public static long calculateAuthKeyId(byte[] authKey) {
        ByteBuffer buffer = ByteBuffer.wrap(sha1(authKey), 12, 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
    }

    /**
     * The message key is bytes 4..19 of the SHA-1 of data, always 16 bytes, matching the msgKey
     * length calcKey expects.
     */
    public static byte[] calcMsgKey(byte[] data) {
        byte[] res = sha1(data);
        res = Arrays.copyOfRange(res, 4, 20);
        return res;
    }

    /**
     * Reads the first four bytes as a little-endian int; masking with 255 stops sign extension, so
     * {1, 0, 0, 0} gives 1 and {-1, -1, -1, -1} gives -1.
     */
    public static int readInt(byte[] b)
    {
        return ((( b[3] & 255) << 24) |
                ((b[2] & 255) << 16) |
                ((b[1] & 255) << 8) |
                (b[0] & 255));
    }

    private static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Returns null for odd-length input; otherwise each pair of characters forms one byte, high
     * nibble first, so "0aff" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] decodeHexString(String data) {
        final byte[] out;
        if (((data.length() & 0x01) != 0)) {
            out = null;
        } else {
            final char[] str_data = data.toCharArray();
            out = new byte[str_data.length >> 1];
            for (int i = 0, j = 0, l = str_data.length; i < l; i++) {
                // The ++i inside consumes the second character of the pair, so the loop moves two
                // characters per byte.
                out[j++] = (byte) (
                        (Character.digit(str_data[i], 16) << 4)
                                | Character.digit(str_data[++i], 16));
            }
        }
        return out;
    }

    public static String encodeHexString(final byte[] data) {
        return encodeHexString(data, 0, data.length);
    }

    /**
     * Writes two lowercase characters per byte, high nibble first; masking before the shift avoids
     * sign bits, so (byte) -1 becomes "ff".
     */
    public static String encodeHexString(final byte[] data, final int offset, final int length) {
        final char[] out = new char[length << 1];
        for (int i = 0, j = 0; i < length; i++) {
            out[j++] = HEX_DIGITS[(0xF0 & data[offset + i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & (data[offset+i])];
        }
        return new String(out);
    }

    /**
     * Shifts bind tighter than |, so each masked byte is moved into place before combining, giving
     * a little-endian read at offset.
     */
    public static int readInt(final byte[] data, final int offset) {
        return (0x000000FF & (data[offset])) |
                (0x000000FF & (data[offset + 1])) << 8 |
                (0x000000FF & (data[offset + 2])) << 16 |
                (0x000000FF & (data[offset + 3])) << 24;
    }

    /**
     * Overwrites dest rather than appending, copying in 1 KB chunks, and returns false on any
     * read, write or close IOException. The return inside finally makes a failed close give false
     * even after a full copy.
     */
    public static boolean copyFile(File source, File dest) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        boolean result = true;

        try {
            in = new BufferedInputStream(new FileInputStream(source));
            out = new BufferedOutputStream(new FileOutputStream(dest, false));

            byte[] buffer = new byte[1024];
            int len = in.read(buffer);

            while (len != -1) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                return false;
            }
        }

        return result;
    }

    /**
     * getBytes uses the platform default charset, and the hex follows the byte order from
     * crc32(byte[]), so a CRC of 0x12345678 yields "78563412".
     */
    public static String crc32(String what) {
        return encodeHexString(crc32(what.getBytes()));
    }

    /**
     * getValue returns the 32-bit CRC in a long whose upper half is zero; written little-endian,
     * the first four bytes are the CRC low byte first.
     */
    public static byte[] crc32(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);

        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(crc32.getValue());
        bb.position(0);

        byte[] res = new byte[4];
        bb.get(res);

        return res;
    }

    public static byte[] crc32(byte[] bytes, int offset, int len) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, offset, len);

        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(crc32.getValue());
        bb.position(0);

        byte[] res = new byte[4];
        bb.get(res);

        return res;
    }

    /**
     * key must be 32 bytes; iv is 32 bytes, split into two 16-byte chaining vectors by the AES
     * methods.
     */
    static public class AESKeyData {
        public byte[] key;
        public byte[] iv;
    }

    /**
     * Writes a one-byte length, then the bytes, then zeros, until length byte plus data is a
     * multiple of four. Five data bytes give 1 + 5 = 6, so two zeros follow, for 8 in total. Only
     * the low eight bits of the length are kept.
     */
    public static void putBigInteger(ByteBuffer targetBuffer, BigInteger data) {
        byte[] bytesData = data.toByteArray();
        targetBuffer.put((byte)bytesData.length);
        targetBuffer.put(bytesData);

        int extra_bytes = (bytesData.length + 1) % 4;
        if (extra_bytes != 0) {
            extra_bytes = 4 - extra_bytes;
            for (int i = 0; i < extra_bytes; i++)
                targetBuffer.put((byte)0);
        }
    }

    // map with known public keys
    private static final Map<String, RSAServerKey> serverKeys = new HashMap<String, RSAServerKey>() {{
        // The single entry is keyed by the same fingerprint string it stores; encrypt reads its
        // exponent and modulus through getE and getM.
        put("216be86c022bb4c3", new RSAServerKey("216be86c022bb4c3", new BigInteger("00C150023E2F70DB7985DED064759CFECF0AF328E69A41DAF4D6F01B538135A6F91F8F8B2A0EC9BA9720CE352EFCF6C5680FFC424BD634864902DE0B4BD6D49F4E580230E3AE97D95C8B19442B3C0A10D8F5633FECEDD6926A7F6DAB0DDB7D457F9EA81B8465FCD6FFFEED114011DF91C059CAEDAF97625F6C96ECC74725556934EF781D866B34F011FCE4D835A090196E9A5F0E4449AF7EB697DDB9076494CA5F81104A305B6DD27665722C46B60E5DF680FB16B210607EF217652E60236C255F6A28315F4083A96791D7214BF64C1DF4FD0DB1944FB26A2A57031B32EEE64AD15A8BA68885CDE74A5BFC920F6ABF59BA5C75506373E7130F9042DA922179251F", 16), new BigInteger("010001", 16)));
    }};

    /**
     * Only fingerprints present in serverKeys pass, which here means the one built-in key.
     */
    public static boolean isValid(String fingerprint) {
        return serverKeys.get(fingerprint) != null;
    }

    /**
     * Builds 255 bytes: the 20-byte SHA-1 of the slice, the slice itself, then random padding. It
     * raises that unsigned number to the key's exponent modulo its modulus and returns exactly 256
     * bytes. length must be at most 235, or the put throws BufferOverflowException; for example, a
     * length of 200 leaves 35 random padding bytes.
     */
    public static byte[] encrypt(String fingerprint, byte[] pqInnerData, int offset, int length) {

        RSAServerKey key = serverKeys.get(fingerprint);

        ByteBuffer data = ByteBuffer.allocate(255);
        byte[] sha1Hash = sha1(pqInnerData, offset, length);
        data.put(sha1Hash);
        data.put(pqInnerData, offset, length);

        if (data.remaining() > 0) {
            byte[] padding = new byte[data.remaining()];
            random.nextBytes(padding);
            data.put(padding);
        }

        // Signum 1 makes the bytes an unsigned magnitude, so a high first byte cannot turn the
        // value negative.
        BigInteger p = new BigInteger(1, data.array());

        p = p.modPow(key.getE(), key.getM());

        return bigIntegerToBytesWithPadding(p, 256);
    }

    public static byte[] sha1(byte[] data) {
        byte[] sha1;
        try {
            // A new MessageDigest per call means no digest state is shared between calls or
            // threads.
            MessageDigest sha1Alg = MessageDigest.getInstance("SHA-1");
            sha1Alg.reset();
            sha1Alg.update(data);
            sha1 = sha1Alg.digest();
        } catch (NoSuchAlgorithmException e) {
            logger.error("sha1 not found");
            throw new RuntimeException("sha1 not found");
        }

        return sha1;
    }

    public static byte[] md5(byte[] data) {
        byte[] md5;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md5 = md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            logger.error("md5 not found");
            throw new RuntimeException("md5 not found");
        }

        return md5;
    }

    /**
     * Hashes the default-charset bytes and returns 32 lowercase hex characters.
     */
    public static String md5(String what) {
        return Stuff.encodeHexString(Stuff.md5(what.getBytes()));
    }

    public static byte[] sha1(byte[] data, int off, int len) {
        byte[] sha1;
        try {
            MessageDigest sha1Alg = MessageDigest.getInstance("SHA-1");
            sha1Alg.reset();
            sha1Alg.update(data, off, len);
            sha1 = sha1Alg.digest();
        } catch (NoSuchAlgorithmException e) {
            logger.error("sha1 not found");
            throw new RuntimeException("sha1 not found");
        }

        return sha1;
    }

    /**
     * IGE-mode decryption built on raw AES-ECB: each ciphertext block is XORed with ivY,
     * decrypted, then XORed with ivX. The first half of iv starts as ivX and the second half as
     * ivY. Any exception is printed and null is returned.
     */
    public static ByteBuffer decryptAES(byte[] data, AESKeyData keyData) {
        ByteBuffer buffer;
        try {
            byte[] ivX = Arrays.copyOfRange(keyData.iv, 0, 16);
            byte[] ivY = Arrays.copyOfRange(keyData.iv, 16, 32);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(keyData.key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            buffer = ByteBuffer.allocate(data.length);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // Integer division leaves a trailing partial block undecrypted; flip then limits the
            // result to the whole blocks written.
            for (int i = 0; i < data.length / 16; i++) {
                byte[] block = Arrays.copyOfRange(data, i * 16, (i + 1) * 16);
                byte[] inputBlock = Arrays.copyOf(block, 16);

                for (int j = 0; j < 16; j++) {
                    block[j] = (byte) (block[j] ^ ivY[j]);
                }
                // With ECB and no padding, each 16-byte update returns its 16 decrypted bytes
                // directly.
                block = cipher.update(block);
                for (int j = 0; j < 16; j++) {
                    block[j] = (byte) (block[j] ^ ivX[j]);
                }

                // The chain must advance with the untouched ciphertext (inputBlock) and the fresh
                // plaintext. Swapping them breaks every block after the first.
                ivX = inputBlock;
                ivY = block;

                buffer.put(block);
            }

            buffer.flip();
        } catch (Exception ex) {
            System.out.println("decryption exception");
            ex.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    /**
     * Same chaining as the array version, but reads from data's position, advancing it to the end
     * of the last whole block. Failures are reported by throwing EncryptionException instead of
     * returning null.
     */
    public static ByteBuffer decryptAES(ByteBuffer data, AESKeyData keyData) throws EncryptionException {
        ByteBuffer buffer;
        try {
            byte[] ivX = Arrays.copyOfRange(keyData.iv, 0, 16);
            byte[] ivY = Arrays.copyOfRange(keyData.iv, 16, 32);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(keyData.key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            buffer = ByteBuffer.allocate(data.remaining());
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // Computed once before the loop because every get lowers remaining.
            int size = data.remaining()/16;

            for (int i = 0; i < size; i++) {
                byte[] block = new byte[16];
                data.get(block);
                byte[] inputBlock = Arrays.copyOf(block, 16);

                for (int j = 0; j < 16; j++) {
                    block[j] = (byte) (block[j] ^ ivY[j]);
                }
                block = cipher.update(block);
                for (int j = 0; j < 16; j++) {
                    block[j] = (byte) (block[j] ^ ivX[j]);
                }

                ivX = inputBlock;
                ivY = block;

                buffer.put(block);
            }

            buffer.flip();
        } catch (Exception ex) {
            throw new EncryptionException("decryption exception");
        }
        return buffer;
    }

    /**
     * IGE-mode encryption: each plaintext block is XORed with ivX, encrypted, then XORed with ivY.
     * Length is rounded up to whole blocks. For example, 20 bytes give two blocks and 32 output
     * bytes, and the second block holds bytes 16..19 followed by 12 zeros. Empty input gives an
     * empty buffer, and any exception yields null.
     */
    public static ByteBuffer encryptAES(byte[] data, AESKeyData keyData) {
        ByteBuffer buffer;
        try {
            byte[] ivX = Arrays.copyOfRange(keyData.iv, 0, 16);
            byte[] ivY = Arrays.copyOfRange(keyData.iv, 16, 32);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(keyData.key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            int blocksCount = data.length / 16;
            if (data.length % 16 != 0) {
                blocksCount++;
            }
            buffer = ByteBuffer.allocate(blocksCount * 16);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < blocksCount; i++) {
                // copyOfRange past the array's end fills with zeros, which pads the final partial
                // block.
                byte[] block = Arrays.copyOfRange(data, i * 16, (i + 1) * 16);

                byte[] inputBlock = Arrays.copyOf(block, 16);

                for (int j = 0; j < 16; j++) {
                    block[j] = (byte) (block[j] ^ ivX[j]);
                }
                block = cipher.update(block);
                for (int j = 0; j < 16; j++) {
                    block[j] = (byte) (block[j] ^ ivY[j]);
                }

                // The chain advances in the mirror order of decryption: the new ciphertext becomes
                // ivX and the plaintext becomes ivY.
                ivX = block;
                ivY = inputBlock;

                buffer.put(block);
            }

            buffer.flip();
        } catch (Exception ex) {
            System.out.println("encryption exception");
            ex.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    /**
     * Same scheme as the array version, but consumes data from its position; a final partial block
     * keeps zeros in its unused tail.
     */
    public static ByteBuffer encryptAES(ByteBuffer data, AESKeyData keyData) {
        ByteBuffer buffer;
        try {
            byte[] ivX = Arrays.copyOfRange(keyData.iv, 0, 16);
            byte[] ivY = Arrays.copyOfRange(keyData.iv, 16, 32);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec skeySpec = new SecretKeySpec(keyData.key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            int blocksCount = data.remaining() / 16;
            if (data.remaining() % 16 != 0) {
                blocksCount++;
            }
            buffer = ByteBuffer.allocate(blocksCount * 16);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            for (int i = 0; i < blocksCount; i++) {
                byte[] block = new byte[16];
                // Only the last block can be short, since every earlier block reads a full 16
                // bytes.
                if (data.remaining() < 16) {
                    int padSize = 16 - data.remaining();
                    data.get(block, 0, data.remaining());
                    for (int j = 0; j < padSize; j++) {
                        block[15 - j] = 0;
                    }
                } else {
                    data.get(block);
                }

                byte[] inputBlock = Arrays.copyOf(block, 16);

                for (int j = 0; j < 16; j++) {
                    block[j] = (byte) (block[j] ^ ivX[j]);
                }
                block = cipher.update(block);
                for (int j = 0; j < 16; j++) {
                    block[j] = (byte) (block[j] ^ ivY[j]);
                }

                ivX = block;
                ivY = inputBlock;

                buffer.put(block);
            }

            buffer.flip();
        } catch (Exception ex) {
            System.out.println("encryption exception");
            ex.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    /**
     * Derives the temporary key from the nonces. The key is SHA1(new+server), 20 bytes, plus the
     * first 12 bytes of SHA1(server+new), giving 32. The IV is the last 8 bytes of that second
     * hash, SHA1(new+new), and the first 4 bytes of new_nonce, giving 8 + 20 + 4 = 32.
     */
    public static AESKeyData genAESKeyData(byte[] server_nonce, byte[] new_nonce) {

        ByteBuffer nn_sn = ByteBuffer.allocate(new_nonce.length + server_nonce.length);
        nn_sn.put(new_nonce);
        nn_sn.put(server_nonce);

        byte[] s1 = sha1(nn_sn.array());

        // clear resets the position so the reversed order overwrites the same array, which already
        // has the right length for both orders.
        nn_sn.clear();
        nn_sn.put(server_nonce);
        nn_sn.put(new_nonce);
        byte[] s2 = sha1(nn_sn.array());

        nn_sn = ByteBuffer.allocate(new_nonce.length * 2);
        nn_sn.put(new_nonce);
        nn_sn.put(new_nonce);
        byte[] s3 = sha1(nn_sn.array());

        ByteBuffer tmp_aes_key = ByteBuffer.allocate(32);
        tmp_aes_key.put(s1);
        tmp_aes_key.put(s2, 0, 12);

        ByteBuffer tmp_aes_iv = ByteBuffer.allocate(32);
        tmp_aes_iv.put(s2, 12, 8);
        tmp_aes_iv.put(s3);
        tmp_aes_iv.put(new_nonce, 0, 4);

        AESKeyData data = new AESKeyData();
        data.iv = tmp_aes_iv.array();
        data.key = tmp_aes_key.array();

        return data;
    }

    // fields that migrate to new image at resize
    final static String[] migratedExif = new String[]
            {
                    ExifInterface.TAG_DATETIME,
                    ExifInterface.TAG_FLASH,
                    ExifInterface.TAG_FOCAL_LENGTH,
                    ExifInterface.TAG_GPS_DATESTAMP,
                    ExifInterface.TAG_GPS_LATITUDE,
                    ExifInterface.TAG_GPS_LATITUDE_REF,
                    ExifInterface.TAG_GPS_LONGITUDE,
                    ExifInterface.TAG_GPS_PROCESSING_METHOD,
                    ExifInterface.TAG_GPS_TIMESTAMP,
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.TAG_WHITE_BALANCE,
                    ExifInterface.TAG_MODEL
            };

    /**
     * Downscales the photo at path to fit within 800x800 and writes it as a JPEG at quality 87 to
     * a new temp file. It then copies the listed EXIF tags and returns the temp file's path. An
     * IOException is rethrown wrapped in a RuntimeException.
     */
    public static String resizePhoto(String path) {
        try {
            ExifInterface originalExif = new ExifInterface(path);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are decoded.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            options.inSampleSize = 1;

            // The larger rounded ratio becomes the sample size. For 3000x2000, the width ratio is
            // round(3.75) = 4 and the height ratio is round(2.5) = 3, so 4 is used and decoding
            // gives 750x500.
            if (options.outHeight > 800 || options.outWidth > 800) {
                int heightRatio = Math.round((float) options.outHeight / (float) 800);
                int widthRatio = Math.round((float) options.outWidth / (float) 800);
                options.inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
            }

            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);

            // calc one compression rate for both sides
            float wr = (float) (800) / (float) bitmap.getWidth();
            float hr = (float) (800) / (float) bitmap.getHeight();
            // The smaller ratio makes both sides fit. For 750x500 this is min(1.067, 1.6) = 1.067,
            // which gives about 800x533, so images under 800 are enlarged as well.
            float compression = wr > hr ? hr : wr;

            Matrix matrix = new Matrix();
            matrix.postScale(compression, compression);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            logger.debug("resized photo size: heigth {}, width {}", bitmap.getHeight(), bitmap.getWidth());

            File out = File.createTempFile("uploadedfile", ".jpg");
            FileOutputStream fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 87, fos);
            fos.close();

            // Tags are applied to the saved JPEG, so they must be copied after compress has
            // written and closed the file.
            ExifInterface newExif = new ExifInterface(out.getAbsolutePath());
            for (String exifTag : migratedExif) {
                String attrValue = (originalExif.getAttribute(exifTag));
                // Tags missing from the source return null and are skipped rather than written as
                // empty.
                if (attrValue != null) {
                    newExif.setAttribute(exifTag, attrValue);
                }
            }
            newExif.saveAttributes();

            return out.getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
