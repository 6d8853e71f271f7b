/*
 * An immutable holder of a public RSA modulus m and exponent e, together with a fingerprint
 * string. The fingerprint has no getter, so only the two numbers are readable.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import java.math.BigInteger;

/**
 * A server's public RSA key, known by its fingerprint.
 */
public class RSAServerKey {
    private final String fingerprint;
    private final BigInteger m;
    private final BigInteger e;

    public RSAServerKey(String fingerprint, BigInteger m, BigInteger e) {
        this.fingerprint = fingerprint;
        this.m = m;
        this.e = e;
    }

    public BigInteger getM() {
        return m;
    }

    public BigInteger getE() {
        return e;
    }
}
