/*
 * Reads one value from a ByteBuffer, or writes one value into it.
 */
package com.ixrero.mtproto.schema;

import java.nio.ByteBuffer;

/**
 * Serializer
 */
public interface TLSerializer {

    public Object get(ByteBuffer bb);

    public void put(ByteBuffer bb, Object object);

}
