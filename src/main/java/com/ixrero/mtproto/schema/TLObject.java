/*
 * Represents a TL constructor instance: a TLArgs payload plus the type name and predicate that
 * identify the constructor, and only the type can be replaced after creation. The put overrides
 * only narrow the return types for chaining, and toString prints (predicate args).
 */
package com.ixrero.mtproto.schema;

import java.util.List;

public class TLObject extends TLArgs implements TLMessage {

    private String type;
    private String predicate;

    public TLObject(String type, String predicate) {
        this.type = type;
        this.predicate = predicate;
    }

    public String getPredicate() {
        return predicate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getBoolean() {
        // Maps the predicate boolTrue to TRUE and boolFalse to FALSE; any other predicate yields
        // null, and a null predicate throws NullPointerException.
        return predicate.equals("boolTrue") ? Boolean.TRUE : predicate.equals("boolFalse") ? Boolean.FALSE : null;
    }

    @Override
    public TLObject put(String k, Object v) {
        return (TLObject) super.put(k, v);
    }

    @Override
    public TLObject putListObjects(List<TLObject> listObjects) {
        return (TLObject) super.putListObjects(listObjects);
    }

    @Override
    public TLObject putList(List list) {
        return (TLObject) super.putList(list);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder()
            .append("(").append(predicate)
            .append(" ")
            .append(super.toString())
            .append(")");
        return sb.toString();
    }

}
