package com.ixrero.mtproto.service.newnetwork.schema;

/**
 * A single named, typed field of a constructor or method.
 */
public class TLParam {
    public String name;
    public String type;
}
