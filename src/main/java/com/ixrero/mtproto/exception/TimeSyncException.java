/*
 * EncryptionException subtype whose three constructors forward the cause, the message or both
 * directly to the superclass.
 */
package com.ixrero.mtproto.exception;

public class TimeSyncException extends EncryptionException {
    public TimeSyncException(Throwable cause) {
        super(cause);
    }

    public TimeSyncException(String message) {
        super(message);
    }

    public TimeSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
