/*
 * Receives the bytes of one network message for a given session as a ByteBuffer.
 */
package com.ixrero.mtproto.service.network;

import java.nio.ByteBuffer;

public interface NetworkMessageListener {

    public void processNetworkMessage(long session, ByteBuffer bb);

}
