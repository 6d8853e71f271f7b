package com.ixrero.mtproto.service.newnetwork.schema;

import java.util.List;

/**
 * The full schema as two lists: constructors and methods.
 */
public class TLSchema {
    public List<TLConstructor> constructors;
    public List<TLMethod> methods;
}
