/*
 * Holds an AES key and IV as two public, unvalidated byte arrays.
 */
package com.ixrero.mtproto.util;

public class AESKeyData {
    public byte[] key;
    public byte[] iv;
}
