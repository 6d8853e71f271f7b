package com.ixrero.mtproto.schema;

import java.util.List;

/**
 * Parsed schema: all constructors and methods.
 */
public class TLSchema {

    /**
     * List of {@link TLConstructor} in scheme
     */
    public List<TLConstructor> constructors;
    /**
     * List of {@link TLMethod} described in scheme
     */
    public List<TLMethod> methods;

}
