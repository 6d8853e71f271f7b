/*
 * A checked exception holding only a message and cause; Stuff.decryptAES can throw it, and the
 * encrypted client turns it into a network error.
 */
package com.ixrero.mtproto.exception;

public class EncryptionException extends Exception {
    public EncryptionException(Throwable cause) {
        super(cause);
    }

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
