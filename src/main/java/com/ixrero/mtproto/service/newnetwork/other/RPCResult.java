/*
 * Immutable outcome of a remote call, the value-object counterpart of the RPCListener callbacks.
 * Each constructor fixes the Result kind and fills only the fields for that kind, leaving the rest
 * null, so callers should check getResult before reading any other getter.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;

public class RPCResult {

    private final Result result;
    private final TLObject object;
    private final Integer errorCode;
    private final String errorMessage;
    private final Exception e;

    /**
     * The no-argument form means timeout, since a timeout carries no data.
     */
    public RPCResult() {
        this.result = Result.TIMEOUT;
        this.object = null;
        this.errorCode = null;
        this.errorMessage = null;
        this.e = null;
    }

    public RPCResult(TLObject object) {
        this.result = Result.SUCCESS;
        this.object = object;
        this.errorCode = null;
        this.errorMessage = null;
        this.e = null;
    }

    /**
     * The code is boxed, so null is accepted here and later prints as "null" in toString.
     */
    public RPCResult(Integer errorCode, String errorMessage) {
        this.result = Result.ERROR;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.object = null;
        this.e = null;
    }

    public RPCResult(Exception e) {
        this.result = Result.EXCEPTION;
        this.e = e;
        this.errorCode = null;
        this.errorMessage = null;
        this.object = null;
    }

    public Result getResult() {
        return result;
    }

    public TLObject getObject() {
        return object;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return e;
    }

    @Override
    public String toString() {
        // Stays empty only if no case matches; for example, an ERROR with code 400 and message BAD
        // prints "ERROR 400:BAD", and an EXCEPTION prints the exception's own toString.
        String description = "";
        switch (result) {
            case SUCCESS:
                description = "SUCCESS";
                break;
            case ERROR:
                description = "ERROR " + errorCode + ":" + errorMessage;
                break;
            case EXCEPTION:
                description = "EXCEPTION " + e;
                break;
            case TIMEOUT:
                description = "TIMEOUT";
                break;
        }
        return description;
    }
}
