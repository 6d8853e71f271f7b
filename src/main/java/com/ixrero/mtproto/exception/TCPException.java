/*
 * A checked exception with no state beyond the standard message and cause, which can be given
 * alone or together.
 */
package com.ixrero.mtproto.exception;

public class TCPException extends Exception {
    public TCPException(Throwable cause) {
        super(cause);
    }

    public TCPException(String message) {
        super(message);
    }

    public TCPException(String message, Throwable cause) {
        super(message, cause);
    }
}
