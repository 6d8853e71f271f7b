/*
 * Represents a TL method call: an argument map or list inherited from TLArgs, plus the method name
 * and its result type. The put overrides only narrow the return type so calls can be chained, and
 * toString wraps the argument dump as (method args).
 */
package com.ixrero.mtproto.schema;

import java.util.List;

public class TLApicall extends TLArgs implements TLMessage {

    private String method;
    private String type;

    public TLApicall(String method, String type) {
        this.method = method;
        this.type = type;
    }

    public String getMethod() {
        return method;
    }

    public String getType() {
        return type;
    }

    @Override
    public TLApicall put(String k, Object v) {
        return (TLApicall) super.put(k, v);
    }

    @Override
    public TLApicall putListObjects(List<TLObject> listObjects) {
        return (TLApicall) super.putListObjects(listObjects);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder()
            .append("(").append(method)
            .append(" ")
            .append(super.toString())
            .append(")");
        return sb.toString();
    }

}
