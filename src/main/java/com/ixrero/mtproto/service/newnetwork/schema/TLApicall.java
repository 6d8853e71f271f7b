/*
 * Named remote method call with its result type, whose arguments live in the inherited TLArgs map
 * or list. The put overrides only narrow the return type, so chained calls keep a TLApicall, and
 * toString prints "(method args)".
 */
package com.ixrero.mtproto.service.newnetwork.schema;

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
    public TLApicall put(String key, Object object) {
        // The cast always succeeds because the parent put returns this.
        return (TLApicall) super.put(key, object);
    }

    @Override
    public TLApicall putListObjects(List<TLObject> list) {
        return (TLApicall) super.putListObjects(list);
    }

    @Override
    public String toString() {
        return "(" + method + " " + super.toString() + ")";
    }
}
