package com.ixrero.mtproto.schema;

/**
 * One named, typed field of a method or constructor.
 */
public class TLParam {

    /**
     * TL method/constructor field
     */
    public String name;
    /**
     * target type in scheme
     */
    public String type;

}
