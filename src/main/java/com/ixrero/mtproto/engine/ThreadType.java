package com.ixrero.mtproto.engine;

/**
 * Chooses where an event is delivered.
 */
public enum ThreadType {
    UI, // UI thread
    TP, // thread pool
    IN // execute in thread where event occured
}
