/*
 * Receives a message and its buffer for an auth key id and returns a boolean.
 */
package com.ixrero.mtproto.service.network;

import java.nio.ByteBuffer;

public interface PartialMessageListener {

    public boolean inputPartialMessage(long authKeyId, Message msg, ByteBuffer bb);

}
