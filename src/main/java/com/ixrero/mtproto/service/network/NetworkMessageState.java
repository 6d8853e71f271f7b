/*
 * Lifecycle states of a tracked message; MTPSessionState.getActions moves messages between them.
 */
package com.ixrero.mtproto.service.network;

public enum NetworkMessageState {
    INIT,
    NEED_CONFIRMATION,
    WAIT_CONFIRMATION,
    WAIT_CONFIRMATION_RESENDED,
    WAIT_CONFIRMATION_TIMEOUT,
    NON_CONFIRMED,
    CONFIRMED,
}
