/*
 * Argument container shared by TLObject and TLApicall: a HashMap of named fields plus an optional
 * positional list used for vector values. The typed getters cast whatever the map holds, so each
 * key must have been stored with the matching boxed type, and strings are kept as byte arrays.
 * toString renders either form and uses isValidUTF8 to decide whether byte values print as text.
 */
package com.ixrero.mtproto.service.newnetwork.schema;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TLArgs {

    /**
     * One decoder is shared by all instances; a decoder from newDecoder reports malformed input by
     * default, which isValidUTF8 relies on.
     */
    private static CharsetDecoder decoder;
    private Map<String, Object> arguments;
    /**
     * When set, this list takes precedence in toString over the map.
     */
    private List list;
    static {
        decoder = Charset.availableCharsets().get("UTF-8").newDecoder();
    }

    public TLArgs() {
        arguments = new HashMap<String, Object>();
    }

    public TLArgs put(String key, Object object) {
        arguments.put(key, object);
        return this;
    }

    public TLArgs putListObjects(List<TLObject> list) {
        this.list = list;
        return this;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    /**
     * getListObjects, getList and getListInt all return this same list unchecked, so a wrong
     * element type only fails when a caller uses an element.
     */
    public List<TLObject> getListObjects() {
        return list;
    }

    public List getList() {
        return list;
    }

    public List<Integer> getListInt() {
        return list;
    }

    public int getInt(String key) {
        // Unboxing cast: the value must be an Integer; a missing key throws NullPointerException,
        // and a stored Long throws ClassCastException.
        return (int) arguments.get(key);
    }

    public double getDouble(String key) {
        return (double) arguments.get(key);
    }

    public long getLong(String key) {
        return (long) arguments.get(key);
    }

    public byte[] getBytes(String key) {
        return (byte[]) arguments.get(key);
    }

    /**
     * Strings are stored as raw bytes and decoded as UTF-8.
     */
    public String getString(String key) {
        // Malformed byte sequences become replacement characters instead of failing, and a missing
        // key throws NullPointerException.
        return new String((byte[]) arguments.get(key), Charset.forName("UTF-8"));
    }

    public TLObject getObject(String key) {
        return (TLObject) arguments.get(key);
    }

    public TLArgs putList(List list) {
        this.list = list;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            sb.append("[");
            for (Iterator<Object> it = list.iterator(); it.hasNext();) {
                Object object = it.next();
                sb.append(object);
                if (it.hasNext()) sb.append(", ");
            }
            sb.append("]");
        } else {
            // Entries print in HashMap order, not insertion order, for example "id: 5, title:
            // abc".
            for (Iterator<Map.Entry<String, Object>> it = arguments.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Object> entry = it.next();
                sb.append(entry.getKey()).append(": ");
                if (entry.getValue() instanceof byte[]) {
                    if (isValidUTF8((byte[])entry.getValue()))
                        sb.append(new String((byte[])entry.getValue()));
                    else
                        sb.append("[data]");
                } else {
                    sb.append(entry.getValue());
                }
                if (it.hasNext()) sb.append(", ");
            }
        }
        return sb.toString();
    }

    public static boolean isValidUTF8(byte[] sequence) {
        boolean valid = false;
        try {
            // Throws on any malformed sequence; the decoded text itself is discarded, since only
            // success matters.
            decoder.decode(ByteBuffer.wrap(sequence));
            valid = true;
        } catch (CharacterCodingException e) {
        }
        return valid;
    }
}
