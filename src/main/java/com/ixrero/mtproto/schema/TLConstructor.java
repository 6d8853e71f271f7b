package com.ixrero.mtproto.schema;

import java.util.List;

/**
 * Schema entry for a type constructor, identified by its hash id.
 */
public class TLConstructor {

    /**
     * hash id
     */
    public int id;
    /**
     * type of object
     */
    public String type;
    /**
     * predicate as name
     */
    public String predicate;
    /**
     * list of parameters
     */
    public List<TLParam> params;

}
