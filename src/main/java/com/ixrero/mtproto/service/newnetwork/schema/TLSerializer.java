package com.ixrero.mtproto.service.newnetwork.schema;

import java.nio.ByteBuffer;

/**
 * Serializer and deserializer of values
 */
public interface TLSerializer {

    /**
     * deserialize value from a ByteBuffer instance
     */
    public Object get(ByteBuffer buffer);

    /**
     * serialize value into a ByteBuffer instance
     */
    public void put(ByteBuffer buffer, Object object);
}
