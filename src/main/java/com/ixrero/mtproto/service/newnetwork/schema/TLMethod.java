/*
 * Plain record of one schema method: name, numeric id, return type, parameters.
 */
package com.ixrero.mtproto.service.newnetwork.schema;

import java.util.List;

public class TLMethod {
    public String method;
    public int id;
    public String type;
    public List<TLParam> params;
}
