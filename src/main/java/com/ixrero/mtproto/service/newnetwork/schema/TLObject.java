/*
 * Typed value built from a schema constructor: the predicate names the constructor, the type names
 * its result type, and the fields are held in TLArgs. The put overrides only narrow return types
 * for chaining, and toString prints "(predicate args)".
 */
package com.ixrero.mtproto.service.newnetwork.schema;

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

    /**
     * Type is the only mutable property; the predicate stays fixed.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Three-way result: boolTrue gives true, boolFalse gives false, and any other predicate gives
     * null, so unboxing the result into a boolean can throw.
     */
    public Boolean getBoolean() {
        if (predicate.equals("boolTrue"))
            return true;
        if (predicate.equals("boolFalse"))
            return false;
        return null;
    }

    @Override
    public TLObject put(String key, Object object) {
        return (TLObject) super.put(key, object);
    }

    @Override
    public TLObject putListObjects(List<TLObject> list) {
        return (TLObject) super.putListObjects(list);
    }

    @Override
    public TLObject putList(List list) {
        return (TLObject) super.putList(list);
    }

    @Override
    public String toString() {
        return "(" + predicate + " " + super.toString() + ")";
    }
}
