/*
 * Holds an authorization key as raw bytes with a mutable salt, and derives an id and an auxiliary
 * hash from the Stuff.sha1 digest of those bytes. Equality and hashing compare only the key bytes,
 * so two instances with different salts or cached ids are still equal. The id is computed lazily
 * and then cached, so the array returned by getKey must not be modified afterwards.
 */
package com.ixrero.mtproto.enums;

import com.ixrero.mtproto.service.newnetwork.other.Stuff;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AuthKey {

    private byte[] data;
    private long salt = 0;
    private Long id;

    private static final byte[] nilKey =  new byte[] {0, 0, 0, 0, 0, 0, 0, 0};

    public AuthKey(byte[] data) {
        this.data = data;
    }

    public AuthKey(BigInteger authKey) {
        this.data = Stuff.bigIntegerToBytesWithPadding(authKey, 256);
    }

    public long getId() {

        if (id == null) {
            // The wrapped buffer starts at index 12 and reads 8 bytes, so the id is bytes 12 to 19
            // of the digest taken as a little-endian long.
            ByteBuffer bb = ByteBuffer.wrap(Stuff.sha1(data), 12, 8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            id = bb.getLong();
        }

        return id;
    }

    public byte[] getAuxHash() {
        return Arrays.copyOfRange(Stuff.sha1(data), 0, 8);
    }

    public byte[] getKey() {
        return data;
    }

    public boolean isNil() {
        // True only when data matches nilKey element by element, so a key of any other length
        // never counts as nil.
        return Arrays.equals(data, nilKey);
    }

    public long getSalt() {
        return salt;
    }

    public void newSalt(long salt) {
        this.salt = salt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AuthKey authKey = (AuthKey) o;

        return Arrays.equals(data, authKey.data);
    }

    @Override
    public int hashCode() {
        return data != null ? Arrays.hashCode(data) : 0;
    }

    @Override
    public String toString() {
        return "AuthKey{" +
            "data=" + Arrays.toString(data) +
            '}';
    }
}
