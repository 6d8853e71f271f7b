/*
 * Four outcome values: SUCCESS, EXCEPTION, ERROR and TIMEOUT.
 */
package com.ixrero.mtproto.event;

public enum Result {
    SUCCESS,
    EXCEPTION,
    ERROR,
    TIMEOUT,
}
