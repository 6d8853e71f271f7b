/*
 * Plain record of one schema constructor: predicate, numeric id, result type, parameters.
 */
package com.ixrero.mtproto.service.newnetwork.schema;

import java.util.List;

public class TLConstructor {
    public String predicate;
    public int id;
    public String type;
    public List<TLParam> params;
}
