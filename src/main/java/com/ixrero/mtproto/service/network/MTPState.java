package com.ixrero.mtproto.service.network;

/**
 * MTProto connection and key state
 */
public enum MTPState {
    /**
     * Lifecycle of a connection and its key, in order from INIT.
     */
    INIT,
    AUTH_KEY_GENERATION,
    CONNECTION,
    ESTABLISHED,
    ERROR,
    CLOSED
}
