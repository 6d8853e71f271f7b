/*
 * Holds a TL value's payload, either as named arguments in a hash map or as a positional list,
 * with typed getters that cast map entries on read. The list and the map are independent of each
 * other. toString prints only the list when one is set; otherwise it prints the map entries,
 * showing byte arrays as text only when they decode as UTF-8.
 */
package com.ixrero.mtproto.schema;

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
     * Shared by every instance and every isValidUTF8 call; a decoder from newDecoder reports
     * malformed input by throwing, and isValidUTF8 relies on that.
     */
    private static CharsetDecoder decoder = Charset.availableCharsets().get("UTF-8").newDecoder();



    private List list;
    private Map<String, Object> arguments;

    public TLArgs() {
        arguments = new HashMap<>();
    }

    public TLArgs put(String k, Object v) {
        arguments.put(k, v);
        return this;
    }

    public TLArgs putListObjects(List<TLObject> listObjects) {
        this.list = listObjects;
        return this;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public List<TLObject> getListObjects() {
        return list;
    }

    public List getList() {
        return list;
    }

    public List<Integer> getListInt() {
        return (List<Integer>) list;
    }

    public int getInt(String name) {
        // The cast unboxes, so a missing key throws NullPointerException and a value boxed as
        // another type, such as a Long, throws ClassCastException; getDouble and getLong behave
        // the same way with Double and Long.
        return (int) arguments.get(name);
    }

    public double getDouble(String name) {
        return (double) arguments.get(name);
    }

    public long getLong(String name) {
        return (long) arguments.get(name);
    }

    public byte[] getBytes(String name) {
        return (byte[]) arguments.get(name);
    }

    /**
     * Decodes as UTF-8, the protocol's charset.
     */
    public String getString(String name) {
        return new String((byte[]) arguments.get(name), Charset.forName("UTF-8"));
    }

    public TLObject getObject(String name) {
        return (TLObject) arguments.get(name);
    }

    public TLArgs putList(List list) {
        this.list = list;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A set list takes precedence: the arguments map is then not printed at all, even if it
        // holds entries.
        if (list != null) {
            sb.append("[");
            for (Iterator<Object> iterator = list.iterator(); iterator.hasNext(); ) {
                Object o = iterator.next();
                sb.append(o);
                if (iterator.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append("]");
        } else {
            for (Iterator<Map.Entry<String, Object>> iterator = arguments.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> entry = iterator.next();
                sb.append(entry.getKey()).append(": ");
                if (entry.getValue() instanceof byte[]) {
                    if (isValidUTF8((byte[]) entry.getValue())) {
                        sb.append(new String((byte[]) entry.getValue()));
                    } else {
                        sb.append("[data]");
                    }
                } else {
                    sb.append(entry.getValue());
                }
                if (iterator.hasNext()) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    public static boolean isValidUTF8(byte[] bytes) {
        try {
            // Only the exception matters and the decoded text is discarded; an empty array decodes
            // without error and counts as valid.
            decoder.decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            return false;
        }
        return true;
    }
}
