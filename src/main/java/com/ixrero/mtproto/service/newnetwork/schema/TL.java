/*
 * Loads schema.json once, in the static initializer, into four lookup maps: constructors by id and
 * by predicate, and methods by id and by name. It also registers the bare serializers. Every other
 * type is resolved on demand by getSerializer: Vector<T> becomes a vector id, a count and T
 * elements, and any other name is read as a boxed object by its id. serialize sizes its buffer
 * with sizeOf, writes little-endian and trims the result. Reading uses the buffer as the caller
 * positioned it, and that buffer must be little-endian.
 */
package com.ixrero.mtproto.service.newnetwork.schema;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TL serialization driven by the schema in schema.json: builds calls and objects by name, writes
 * them with their ids and params in schema order, and reads them back by id. Bare values are
 * int (Integer), long (Long), double (Double), string and bytes (byte[]); boxed types are
 * TLObjects, and a Vector is a TLObject "vector" whose list holds the elements.
 */
public class TL {
    /**
     * The TL id that every boxed vector starts with, both when read and when written.
     */
    private static final int VECTOR_ID = 0x1cb5c415;
    private static final String VECTOR = "vector";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * These maps are filled only during class initialization and only read afterwards, so every
     * thread sees them complete without locking.
     */
    private static final Map<Integer, TLConstructor> constructorsById = new HashMap<>();
    private static final Map<String, TLConstructor> constructorsByPredicate = new HashMap<>();
    private static final Map<Integer, TLMethod> methodsById = new HashMap<>();
    private static final Map<String, TLMethod> methodsByName = new HashMap<>();
    private static final Map<String, TLSerializer> serializers = new HashMap<>();

    static {
        // getResourceAsStream resolves the name relative to this class's package. If the resource
        // is absent, the null stream makes class initialization fail.
        TLSchema schema = new Gson().fromJson(new InputStreamReader(TL.class.getResourceAsStream("schema.json"), UTF8), TLSchema.class);
        // A later entry with a repeated id or predicate replaces the earlier one in these maps.
        for (TLConstructor constructor : schema.constructors) {
            constructorsById.put(constructor.id, constructor);
            constructorsByPredicate.put(constructor.predicate, constructor);
        }
        for (TLMethod method : schema.methods) {
            methodsById.put(method.id, method);
            methodsByName.put(method.method, method);
        }

        serializers.put("int", new TLSerializer() {
            public Object get(ByteBuffer buffer) {
                return buffer.getInt();
            }

            public void put(ByteBuffer buffer, Object object) {
                buffer.putInt(((Number) object).intValue());
            }
        });
        serializers.put("long", new TLSerializer() {
            public Object get(ByteBuffer buffer) {
                return buffer.getLong();
            }

            public void put(ByteBuffer buffer, Object object) {
                buffer.putLong(((Number) object).longValue());
            }
        });
        serializers.put("double", new TLSerializer() {
            public Object get(ByteBuffer buffer) {
                return buffer.getDouble();
            }

            public void put(ByteBuffer buffer, Object object) {
                buffer.putDouble(((Number) object).doubleValue());
            }
        });
        // Strings and bytes: a length byte, or 0xFE and a 3-byte length, then the data, padded
        // to a multiple of 4.
        TLSerializer string = new TLSerializer() {
            public Object get(ByteBuffer buffer) {
                // A first byte below 254 is the length itself; 254 means the next three bytes give
                // the length in little-endian order.
                int length = buffer.get() & 0xFF;
                int header = 1;
                if (length == 254) {
                    length = (buffer.get() & 0xFF) | (buffer.get() & 0xFF) << 8 | (buffer.get() & 0xFF) << 16;
                    header = 4;
                }
                byte[] data = new byte[length];
                buffer.get(data);
                // The padding brings header plus data up to a multiple of 4. For example, 5 data
                // bytes with a 1-byte header make 6, so (4 - 6 % 4) % 4 = 2 bytes are skipped.
                buffer.position(buffer.position() + (4 - (header + length) % 4) % 4);
                return data;
            }

            public void put(ByteBuffer buffer, Object object) {
                // A String is written as its UTF-8 bytes. Reading always returns byte[], so
                // strings come back as bytes that the caller must decode.
                byte[] data = object instanceof String ? ((String) object).getBytes(UTF8) : (byte[]) object;
                int header = 1;
                // 253 is the largest one-byte length, because 254 marks the long form. For
                // example, 300 bytes are written as 254, then 0x2C 0x01 0x00, then the data, with
                // (4 - 304 % 4) % 4 = 0 padding bytes.
                if (data.length <= 253) {
                    buffer.put((byte) data.length);
                } else {
                    buffer.put((byte) 254);
                    buffer.put((byte) data.length);
                    buffer.put((byte) (data.length >> 8));
                    buffer.put((byte) (data.length >> 16));
                    header = 4;
                }
                buffer.put(data);
                buffer.put(new byte[(4 - (header + data.length) % 4) % 4]);
            }
        };
        // One serializer serves both types; only the write side tells them apart, by the Java type
        // of the value.
        serializers.put("string", string);
        serializers.put("bytes", string);
    }

    /**
     * A method name absent from the schema makes the lookup return null, and this line then throws
     * NullPointerException.
     */
    public static TLApicall makeApicall(String method) {
        return new TLApicall(method, methodsByName.get(method).type);
    }

    public static TLObject makeObject(String predicate) {
        // A vector has no constructor entry, so it gets the generic "Vector t" type and must be
        // filled with putList before it is written.
        if (predicate.equals(VECTOR)) {
            return new TLObject("Vector t", VECTOR);
        }
        return new TLObject(constructorsByPredicate.get(predicate).type, predicate);
    }

    /**
     * A call is written as its method id and params, an object as its constructor id and params.
     */
    public static byte[] serialize(TLMessage message) {
        ByteBuffer buffer = ByteBuffer.allocate(sizeOf(message));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (message instanceof TLApicall) {
            TLApicall apicall = (TLApicall) message;
            TLMethod method = methodsByName.get(apicall.getMethod());
            buffer.putInt(method.id);
            putParams(buffer, method.params, apicall);
        } else {
            putObject(buffer, (TLObject) message);
        }
        // The array is trimmed to the bytes actually written, because sizeOf over-counts, for
        // example 8 bytes for each int param that takes 4.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    public static Object deserializeType(ByteBuffer buffer, String type) {
        return getSerializer(type).get(buffer);
    }

    /**
     * Reads a boxed value by its constructor id. An id that names a method reads as an object
     * whose predicate is the method's name, with the call's params.
     */
    public static TLObject deserializeObject(ByteBuffer buffer) {
        // Constructors are tried before methods, so an id present in both reads as the
        // constructor.
        int id = buffer.getInt();
        TLConstructor constructor = constructorsById.get(id);
        if (constructor != null) {
            return getParams(buffer, constructor.params, new TLObject(constructor.type, constructor.predicate));
        }
        TLMethod method = methodsById.get(id);
        if (method != null) {
            return getParams(buffer, method.params, new TLObject(method.type, method.method));
        }
        throw new IllegalArgumentException("unknown constructor " + Integer.toHexString(id));
    }

    /**
     * The serializer of a bare type, of a Vector&lt;T&gt; or of any boxed type.
     */
    public static TLSerializer getSerializer(final String type) {
        TLSerializer serializer = serializers.get(type);
        if (serializer != null) {
            return serializer;
        }
        // Vector<T> is matched by text, and substring(7, length - 1) strips "Vector<" and ">". So
        // "Vector<long>" gives "long", and "Vector<Vector<int>>" gives "Vector<int>", which is
        // resolved recursively.
        if (type.startsWith("Vector<")) {
            final String elementType = type.substring(7, type.length() - 1);
            return new TLSerializer() {
                public Object get(ByteBuffer buffer) {
                    int id = buffer.getInt();
                    if (id != VECTOR_ID) {
                        throw new IllegalArgumentException("not a vector: " + Integer.toHexString(id));
                    }
                    // The count comes from the data, and each element is read with the element
                    // type's serializer. A bare element carries no id of its own.
                    int count = buffer.getInt();
                    List<Object> list = new ArrayList<>(count);
                    TLSerializer elementSerializer = getSerializer(elementType);
                    for (int i = 0; i < count; i++) {
                        list.add(elementSerializer.get(buffer));
                    }
                    // The result is a TLObject whose predicate is "vector" and whose type is the
                    // full declared type, such as "Vector<long>".
                    return new TLObject(type, VECTOR).putList(list);
                }

                public void put(ByteBuffer buffer, Object object) {
                    List list = ((TLObject) object).getList();
                    buffer.putInt(VECTOR_ID);
                    buffer.putInt(list.size());
                    TLSerializer elementSerializer = getSerializer(elementType);
                    for (Object element : list) {
                        elementSerializer.put(buffer, element);
                    }
                }
            };
        }
        // Any other name, such as "Object", is treated as boxed: it is read by its id and written
        // through putObject.
        return new TLSerializer() {
            public Object get(ByteBuffer buffer) {
                return deserializeObject(buffer);
            }

            public void put(ByteBuffer buffer, Object object) {
                putObject(buffer, (TLObject) object);
            }
        };
    }

    private static void putObject(ByteBuffer buffer, TLObject object) {
        // A vector object carries no declared element type, so one is inferred from its elements
        // before it is written.
        if (object.getPredicate().equals(VECTOR)) {
            getSerializer("Vector<" + elementTypeOf(object.getList()) + ">").put(buffer, object);
            return;
        }
        // An unknown predicate makes this lookup return null, which fails with
        // NullPointerException on the next line.
        TLConstructor constructor = constructorsByPredicate.get(object.getPredicate());
        buffer.putInt(constructor.id);
        putParams(buffer, constructor.params, object);
    }

    /**
     * A vector built without a declared element type holds ints, longs or objects.
     */
    private static String elementTypeOf(List list) {
        // An empty list falls through to "Object", which writes only the vector id and a zero
        // count, so the element type does not matter then. Otherwise only the first element
        // decides the type.
        Object first = list.isEmpty() ? null : list.get(0);
        return first instanceof Integer ? "int" : first instanceof Long ? "long" : "Object";
    }

    private static void putParams(ByteBuffer buffer, List<TLParam> params, TLArgs args) {
        for (TLParam param : params) {
            // Params are looked up by name and written in schema order. Arguments not named in the
            // schema are ignored, and a missing or null one throws.
            Object value = args.getArguments().get(param.name);
            if (value == null) {
                throw new IllegalArgumentException("missing param " + param.name);
            }
            getSerializer(param.type).put(buffer, value);
        }
    }

    private static TLObject getParams(ByteBuffer buffer, List<TLParam> params, TLObject object) {
        for (TLParam param : params) {
            // Each param is read in schema order with the serializer of its declared type and
            // stored under its schema name.
            object.put(param.name, getSerializer(param.type).get(buffer));
        }
        return object;
    }

    /**
     * An upper bound of the written size.
     */
    private static int sizeOf(Object value) {
        // The extra 8 covers a length header of up to 4 bytes plus up to 3 padding bytes.
        if (value instanceof byte[]) {
            return ((byte[]) value).length + 8;
        } else if (value instanceof String) {
            // UTF-8 uses at most 3 bytes per Java char, so length() * 3 bounds the encoded size.
            return ((String) value).length() * 3 + 8;
        } else if (value instanceof TLArgs) {
            TLArgs args = (TLArgs) value;
            // The 8 covers the 4-byte id of an object or call, or a vector's 4-byte id and 4-byte
            // count.
            int size = 8;
            if (args.getList() != null) {
                for (Object element : args.getList()) {
                    size += sizeOf(element);
                }
            }
            for (Object argument : args.getArguments().values()) {
                size += sizeOf(argument);
            }
            return size;
        }
        // Numbers and anything else count as 8, the width of the largest bare numbers, long and
        // double.
        return 8;
    }
}
