package com.ixrero.mtproto.schema;

import java.util.List;

/**
 * Schema entry for an RPC method and its result type.
 */
public class TLMethod {

    /**
     * TL method
     */
    public String method;
    /**
     * hash id
     */
    public int id;
    /**
     * type of object
     */
    public String type;
    /**
     * list of parameters
     */
    public List<TLParam> params;

}
