package net.dorneto.json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.gameutil.FileUtil;
import net.dorneto.json.impl.org.json.JSONArray;
import net.dorneto.json.impl.org.json.JSONObject;
import net.dorneto.json.impl.org.json.JSONString;

/**
 * A decorator for the org.json Java library: http://json.org/java
 *
 * <p>
 * This is a class that represents an arbitrary JSON AST that is:
 *     <li> Dynamically typed.
 *     <li> Easy to construct and manipulate.
 *     <li> Immutable, to prevent unexpected side effects.
 * </p>
 *
 * <p>
 * This class introduces a level of abstraction over the details of the
 * underlying JSON library, actually simplifying code retrieving values
 * from JSON data and making some difficult tasks simple; for example,
 * this class makes lists and maps of JSON data as easy as this:
 * </p>
 *
 * <pre>{@code
 * List<Integer> intList = json.getList(JSON.cInt, "load");
 * Map<String, JSON> dataDict = json.getMap(JSON.cJSON, "data");
 * }</pre>
 *
 * <p>
 * To define your own converters, create a class that implements JSON.Converter.
 * By convention, JSON.Converters are given names beginning with "c", like so:
 * </p>
 *
 * <pre>{@code
 * static class SecondsConverter implements JSON.Converter<Double> {
 *     public Double fromJSON(JSON json) { return json.asDouble(); }
 *     public JSON toJSON(Double obj) { return new JSON(obj); }
 *     public Double[] newArray(int len) { return new Double[len]; }
 * }
 * static final SecondsConverter cSeconds = new SecondsConverter();
 * }</pre>
 *
 * <p>
 * Then JSON are read and written to strongly-typed data without any class
 * cast exceptions, at any level of nesting.
 * </p>
 *
 * <pre>{@code Double t = json.get(cSeconds, "time", 0d);
 * Map<String, Double> timeMap = json.getMap(cSeconds, "times");} </pre>
 *
 *
 */
public class JSON implements JSONString, Serializable {
    /**
     * Fixed, so serialized instances stay readable after recompiling as long as the fields are
     * unchanged.
     */
    private static final long serialVersionUID = -3186391914448616933L;

    /** Enum for JSON Types */
    public static enum Type {
        /**
         * INTEGER covers both Java Integer and Long, and FLOAT covers both Float and Double. The
         * type does not record the Java width.
         */
        NULL, OBJECT, ARRAY, INTEGER, FLOAT, STRING, BOOLEAN
    };

    /** Converter interface to allow any type of object to be read from JSON */
    public static interface Converter<T> {
        public T fromJSON(JSON json) throws JSONException;
        public JSON toJSON(T obj);
        /**
         * T is erased at runtime, so a T[] cannot be created generically. asArray uses this method
         * to get an array of the right component type.
         */
        public T[] newArray(int len);
    }

    public static class ListConverter<T> implements Converter<List<T>> {
        private Converter<T> conv;
        public ListConverter(Converter<T> conv) {
            this.conv = conv;
        }
        @Override
        public List<T> fromJSON(JSON json) { return json.asList(conv); }

        @Override
        public JSON toJSON(List<T> obj) { return JSON.array(conv, obj); }

        @Override
        public List<T>[] newArray(int len) { return new List[len]; }
    }

    public static class MapConverter<T> implements Converter<Map<String, T>> {
        private Converter<T> conv;
        public MapConverter(Converter<T> conv) {
            this.conv = conv;
        }
        @Override
        public Map<String, T> fromJSON(JSON json) { return json.asMap(conv); }
        @Override
        public JSON toJSON(Map<String, T> obj) { return JSON.object(conv, obj); }
        @Override
        public Map<String, T>[] newArray(int len) { return new Map[len]; }
    }

    public static class JSONConverter implements Converter<JSON> {
        @Override
        public JSON fromJSON(JSON json) { return json; }
        @Override
        public JSON toJSON(JSON obj) { return obj; }
        @Override
        public JSON[] newArray(int len) { return new JSON[len]; }
    }
    /** Static converter that passes JSON data through unchanged */
    public static final JSONConverter cJSON = new JSONConverter();

    public static class IntConverter implements Converter<Integer> {
        @Override public Integer fromJSON(JSON json) { return json.asInt(); }
        @Override public JSON toJSON(Integer obj) { return new JSON(obj); }
        @Override public Integer[] newArray(int len) { return new Integer[len]; }
    }
    /** Static converter to read and write int data */
    public static final IntConverter cInt = new IntConverter();

    public static class LongConverter implements Converter<Long> {
        @Override public Long fromJSON(JSON json) { return json.asLong(); }
        @Override public JSON toJSON(Long obj) { return new JSON(obj); }
        @Override public Long[] newArray(int len) { return new Long[len]; }
    }
    /** Static converter to read and write long data */
    public static final LongConverter cLong = new LongConverter();

    public static class FloatConverter implements Converter<Float> {
        @Override public Float fromJSON(JSON json) { return json.asFloat(); }
        @Override public JSON toJSON(Float obj) { return new JSON(obj); }
        @Override public Float[] newArray(int len) { return new Float[len]; }
    }
    /** Static converter to read and write float data */
    public static final FloatConverter cFloat = new FloatConverter();

    public static class DoubleConverter implements Converter<Double> {
        @Override public Double fromJSON(JSON json) { return json.asDouble(); }
        @Override public JSON toJSON(Double obj) { return new JSON(obj); }
        @Override public Double[] newArray(int len) { return new Double[len]; }
    }
    /** Static converter to read and write double data */
    public static final DoubleConverter cDouble = new DoubleConverter();

    public static class StringConverter implements Converter<String> {
        @Override public String fromJSON(JSON json) { return json.asString(); }
        @Override public JSON toJSON(String obj) { return new JSON(obj); }
        @Override public String[] newArray(int len) { return new String[len]; }
    }
    /** Static converter to read and write String data */
    public static final StringConverter cString = new StringConverter();

    public static class BooleanConverter implements Converter<Boolean> {
        @Override public Boolean fromJSON(JSON json) { return json.asBoolean(); }
        @Override public JSON toJSON(Boolean obj) { return new JSON(obj); }
        @Override public Boolean[] newArray(int len) { return new Boolean[len]; }
    }
    /** Static converter to read and write Boolean data */
    public static final BooleanConverter cBoolean = new BooleanConverter();

    public static class PrimitiveConverter implements Converter<Object> {
        @Override public Object fromJSON(JSON json) {
            // The order of tests matters. isDouble is also true for INTEGER values, so testing
            // isInt first keeps integers as Integer instead of Double. Long-backed values are
            // INTEGER too and come back as an int through asInt.
            if (json.isNull())
                return null;
            else if (json.isInt())
                return json.asInt();
            else if (json.isDouble())
                return json.asDouble();
            else if (json.isString())
                return json.asString();
            else if (json.isBoolean())
                return json.asBoolean();
            else
                return json;
        }
        @Override public JSON toJSON(Object obj) {
            if (obj instanceof JSON)
                return (JSON) obj;
            else
                return new JSON(obj);
        }
        @Override public Object[] newArray(int len) { return new Object[len]; }
    }
    /** Static converter to read and write non-JSON primitive data */
    public static final PrimitiveConverter cPrimitive = new PrimitiveConverter();

    /**
     * Converts "0x" or "#" prefixed hex strings to ints, but also accepts regular
     * ints when reading. Ints are written as hex strings. However, this class
     * is not the default for Integers; it must be explicitly specified.
     */
    public static class HexIntConverter implements Converter<Integer> {

        @Override
        public Integer fromJSON(JSON json) {
            // Any string is read as hex, even without a prefix, so "10" gives 16. Non-string
            // values must be INTEGER.
            if (json.isString()) {
                return fromString(json.asString());
            } else {
                return json.asInt();
            }
        }

        /**
         * Only a lowercase "0x" or a "#" prefix is stripped; anything else goes to the hex parser
         * as it stands.
         */
        public Integer fromString(String str) {
            String org = str;
            if (str.startsWith("0x")) {
                str = str.substring(2);
            } else if (str.startsWith("#")) {
                str = str.substring(1);
            }
            // Parsing as a long lets the whole unsigned 32-bit range through. "ffffffff" is
            // 4294967295, which does not fit an int but is valid here.
            long value = Long.parseLong(str, 16);
            // A leading minus parses to a negative long, so "-1" is rejected. Only 0 through
            // 0xffffffff pass.
            if (value > 0xffffffffL || value < 0)
                throw new JSONException("Invalid unsigned hex int in JSON: " + org);
            // The cast wraps values above Integer.MAX_VALUE: 0xffffffff becomes -1 and 0x80000000
            // becomes Integer.MIN_VALUE.
            return (int) value;
        }

        public String toString(Integer val) {
            // Masking to a long prints the int as unsigned. -1 is written as "0xffffffff", which
            // fromString reads back as -1, so values round-trip.
            return String.format("0x%x", val & 0xffffffffL);
        }

        @Override
        public JSON toJSON(Integer val) {
            return new JSON(toString(val));
        }

        @Override public Integer[] newArray(int len) { return new Integer[len]; }
    }
    /** This HexIntConverter writes hex strings and can read hex strings or ints */
    public static final HexIntConverter cHexInt = new HexIntConverter();

    /**
     * Converts any JSON value to a string when reading it.
     */
    public static class ToStringConverter extends StringConverter {

        @Override
        public String fromJSON(JSON json) {
            // Null is rendered with JSONObject.NULL's own string, and every other value with the
            // toString of the raw value. Objects and arrays therefore use the toString of the
            // underlying JSONObject or JSONArray.
            if (json.isNull())
                return JSONObject.NULL.toString();
            else
                return json.value.toString();
        }
    }
    public static final ToStringConverter cToString = new ToStringConverter();

    private Object value;
    private Type type;

    /**
     * The type is computed once here, and unsupported values throw JSONException. No instance ever
     * holds a value without a Type.
     */
    private JSON(Object value) {
        this.value = value;
        this.type = getInternalType(value);
    }

    /** Constructs a null JSON */
    public JSON() { this((Object) null); }

    /** Converts from an arbitrary object */
    public <T> JSON(Converter<T> conv, T obj) {
        // The converter's result is unwrapped, so this instance holds the raw value rather than a
        // nested JSON.
        this(getInternalValue(conv.toJSON(obj)));
    }

    public JSON(Integer v) { this((Object) v); }
    public JSON(Long v) { this((Object) v); }
    public JSON(Float v) { this((Object) v); }
    public JSON(Double v) { this((Object) v); }

    public JSON(String v) { this((Object) v); }
    public JSON(Boolean v) { this((Object) v); }

    /** Returns the type of this JSON instance */
    public Type getType() { return type; }

    private void checkType(Type type) {
        // The match is exact; no widening between types happens here.
        if (getType() != type)
            throw new JSONException("Expected type " + type + " but got " + getType());
    }

    /** Returns true if this JSON can successfully be decoded by conv */
    public <T> boolean is(Converter<T> conv) {
        // Only JSONException counts as a failed decode. Any other exception thrown by the
        // converter propagates to the caller.
        try { conv.fromJSON(this); return true; }
        catch (JSONException ex) { return false; }
    }

    /** Returns true if this JSON is null */
    public boolean isNull() { return getType() == Type.NULL; }

    /** Returns true if this JSON object denotes an object */
    public boolean isObject() { return getType() == Type.OBJECT; }

    /** Returns true if this JSON object denotes an array */
    public boolean isArray() { return getType() == Type.ARRAY; }

    /** Returns true if this JSON object denotes a 32-bit integer */
    public boolean isInt() { return getType() == Type.INTEGER; }

    /** Returns true if this JSON object denotes a 64-bit integer */
    public boolean isLong() { return getType() == Type.INTEGER; }

    /** Returns true if this JSON object denotes a 32-bit floating point number */
    public boolean isFloat() { return getType() == Type.FLOAT || getType() == Type.INTEGER; }

    /** Returns true if this JSON object denotes a 64-bit floating point number */
    public boolean isDouble() { return getType() == Type.FLOAT || getType() == Type.INTEGER; }

    /** Returns true if this JSON object denotes a string */
    public boolean isString() { return getType() == Type.STRING; }

    /** Returns true if this JSON object denotes a boolean value */
    public boolean isBoolean() { return getType() == Type.BOOLEAN; }

    public boolean isNull(int i) { return get(i).isNull(); }
    public boolean isObject(int i) { return get(i).isObject(); }
    public boolean isArray(int i) { return get(i).isArray(); }
    public boolean isInt(int i) { return get(i).isInt(); }
    public boolean isLong(int i) { return get(i).isLong(); }
    public boolean isFloat(int i) { return get(i).isFloat(); }
    public boolean isDouble(int i) { return get(i).isDouble(); }
    public boolean isString(int i) { return get(i).isString(); }
    public boolean isBoolean(int i) { return get(i).isBoolean(); }

    public boolean isNull(String key) { return get(key).isNull(); }
    public boolean isObject(String key) { return get(key).isObject(); }
    public boolean isArray(String key) { return get(key).isArray(); }
    public boolean isInt(String key) { return get(key).isInt(); }
    public boolean isLong(String key) { return get(key).isLong(); }
    public boolean isFloat(String key) { return get(key).isFloat(); }
    public boolean isDouble(String key) { return get(key).isDouble(); }
    public boolean isString(String key) { return get(key).isString(); }
    public boolean isBoolean(String key) { return get(key).isBoolean(); }

    public <T> T as(Converter<T> conv) { return conv.fromJSON(this); }

    /** Converts an object to a Map<String, JSON> */
    public Map<String, JSON> asMap() {
        checkType(Type.OBJECT);
        // Each call builds a new HashMap, so the caller's edits do not reach this instance. A
        // HashMap keeps no key order.
        Map<String, JSON> map = new HashMap<String, JSON>();
        for (String key : keySet()) {
            map.put(key, get(key));
        }
        return map;
    }

    /** Converts an object to a Map<String, T> using a given Converter for the values */
    public <T> Map<String, T> asMap(Converter<T> conv) {
        checkType(Type.OBJECT);
        Map<String, T> map = new HashMap<String, T>();
        for (String key : keySet()) {
            map.put(key, get(key).as(conv));
        }
        return map;
    }

    /** Converts an array to a JSON[] */
    public JSON[] asArray() {
        checkType(Type.ARRAY);
        JSON[] arr = new JSON[size()];
        for (int i = 0; i < size(); i++) {
            arr[i] = get(i);
        }
        return arr;
    }

    /** Converts an array to a T[] using a given Converter for the values */
    public <T> T[] asArray(Converter<T> conv) {
        checkType(Type.ARRAY);
        // The converter supplies the array because T is erased here.
        T[] arr = conv.newArray(size());
        for (int i = 0; i < size(); i++) {
            arr[i] = get(i).as(conv);
        }
        return arr;
    }

    /** Converts an array to a List<JSON> */
    public List<JSON> asList() {
        checkType(Type.ARRAY);
        // A new list on every call, so caller edits do not reach this instance.
        List<JSON> list = new ArrayList<JSON>(size());
        for (int i = 0; i < size(); i++) {
            list.add( get(i));
        }
        return list;
    }

    /** Converts an array to a List<T> using a given Converter for the values */
    public <T> List<T> asList(Converter<T> conv) {
        checkType(Type.ARRAY);
        List<T> list = new ArrayList<T>(size());
        for (int i = 0; i < size(); i++) {
            list.add(get(i).as(conv));
        }
        return list;
    }

    /**
     * Long values also pass the INTEGER check. intValue keeps only the low 32 bits, so 4294967297L
     * reads as 1.
     */
    public int asInt() { checkType(Type.INTEGER); return ((Number) value).intValue(); }

    public long asLong() { checkType(Type.INTEGER); return ((Number) value).longValue(); }

    public float asFloat() {
        // checkType demands an exact match, so INTEGER is let through before it. This lets
        // integers read as floats: 3 reads as 3.0f.
        if (getType() == Type.INTEGER) {
            return ((Number) value).floatValue();
        }
        checkType(Type.FLOAT);
        return ((Number) value).floatValue();
    }

    public double asDouble() { 
        // Same INTEGER allowance as asFloat.
        if (getType() == Type.INTEGER) {
            return ((Number) value).doubleValue();
        }
        checkType(Type.FLOAT);
        return ((Number) value).doubleValue();
    }

    public String asString() { checkType(Type.STRING); return (String) value; }

    public boolean asBoolean() { checkType(Type.BOOLEAN); return (Boolean) value; }

    /** Optionally converts this JSON to the given type */
    public <T> T opt(Converter<T> conv) {
        if (isNull()) return null;
        else return as(conv);
    }
 
    public <T> Map<String, T> optMap(Converter<T> conv) {
        if (isNull()) return null;
        else return asMap(conv);
    }

    public <T> T[] optArray(Converter<T> conv) {
        if (isNull()) return null;
        else return asArray(conv);
    }

    public <T> List<T> optList(Converter<T> conv) {
        if (isNull()) return null;
        else return asList(conv);
    }

    /** Optionally converts this JSON to the given type */
    public Map<String, JSON> optMap() {
        if (isNull()) return null;
        else return asMap();
    }

    public JSON[] optArray() {
        if (isNull()) return null;
        else return asArray();
    }

    public List<JSON> optList() {
        if (isNull()) return null;
        else return asList();
    }

    public Integer optInt() {
        if (isNull()) return null;
        else return asInt();
    }

    public Long optLong() {
        if (isNull()) return null;
        else return asLong();
    }

    public Float optFloat() {
        if (isNull()) return null;
        else return asFloat();
    }

    public Double optDouble() {
        if (isNull()) return null;
        else return asDouble();
    }

    public String optString() {
        if (isNull()) return null;
        else return asString();
    }

    public Boolean optBoolean() {
        if (isNull()) return null;
        else return asBoolean();
    }

    /** Returns the member with key having the appropriate type */
    public <T> T get(Converter<T> conv, int key) {
        checkType(Type.ARRAY);
        return new JSON(((JSONArray) value).get(key)).as(conv);
    }

    public <T> T get(Converter<T> conv, int key, T def) {
        checkType(Type.ARRAY);
        // An index past the end and a null member both yield def. A present member of another type
        // still throws from as.
        if (key >= size()) return def;
        JSON json = get(key);
        if (json.isNull()) return def;
        else return json.as(conv);
    }

    /**
     * Unlike get with a default, this returns null for a missing or null member. A present member
     * of the wrong type still throws.
     */
    public <T> T opt(Converter<T> conv, int key) {
        JSON json = get(key, null);
        if (json == null)
            return null;
        else
            return json.as(conv);
    }

    /** Returns the member with key having the appropriate type */
    public <T> T get(Converter<T> conv, String key) {
        checkType(Type.OBJECT);
        return new JSON(((JSONObject) value).get(key)).as(conv);
    }

    public <T> T get(Converter<T> conv, String key, T def) {
        checkType(Type.OBJECT);
        // A missing key and a null member both give def.
        if (!containsKey(key)) return def;
        JSON json = get(key);
        if (json.isNull()) return def;
        else return json.as(conv);
    }

    /**
     * Returns null for a missing key or a null member; a wrong type still throws.
     */
    public <T> T opt(Converter<T> conv, String key) {
        JSON json = get(key, null);
        if (json == null)
            return null;
        else
            return json.as(conv);
    }

    public <T> Map<String, T> getMap(Converter<T> conv, int key) {
        return get(key).asMap(conv);
    }

    /** Optionally converts the member with key to the given type */
    public <T> Map<String, T> optMap(Converter<T> conv, int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asMap(conv); 
    }

    public <T> Map<String, T> getMap(Converter<T> conv, int i, Map<String, T> def) {
        // def is returned only when the member is absent or null. A member of the wrong type
        // throws from asMap.
        Map<String, T> member = optMap(conv, i);
        return member == null ? def : member;
    }

    public <T> Map<String, T> getMap(Converter<T> conv, String key) {
        return get(key).asMap(conv);
    }

    /** Optionally converts the member with key to the given type */
    public <T> Map<String, T> optMap(Converter<T> conv, String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asMap(conv); 
    }

    public <T> Map<String, T> getMap(Converter<T> conv, String key, Map<String, T> def) {
        Map<String, T> member = optMap(conv, key);
        return member == null ? def : member;
    }

    public <T> T[] getArray(Converter<T> conv, int key) {
        return get(key).asArray(conv);
    }

    /** Optionally converts the member with key to the given type */
    public <T> T[] optArray(Converter<T> conv, int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asArray(conv); 
    }

    public <T> T[] getArray(Converter<T> conv, int i, T[] def) {
        T[] member = optArray(conv, i);
        return member == null ? def : member;
    }

    public <T> T[] getArray(Converter<T> conv, String key) {
        return get(key).asArray(conv);
    }

    /** Optionally converts the member with key to the given type */
    public <T> T[] optArray(Converter<T> conv, String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asArray(conv); 
    }

    public <T> T[] getArray(Converter<T> conv, String key, T[] def) {
        T[] member = optArray(conv, key);
        return member == null ? def : member;
    }

    public <T> List<T> getList(Converter<T> conv, int key) {
        return get(key).asList(conv);
    }

    /** Optionally converts the member with key to the given type */
    public <T> List<T> optList(Converter<T> conv, int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asList(conv); 
    }

    public <T> List<T> getList(Converter<T> conv, int i, List<T> def) {
        List<T> member = optList(conv, i);
        return member == null ? def : member;
    }

    public <T> List<T> getList(Converter<T> conv, String key) {
        return get(key).asList(conv);
    }

    /** Optionally converts the member with key to the given type */
    public <T> List<T> optList(Converter<T> conv, String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asList(conv); 
    }

    public <T> List<T> getList(Converter<T> conv, String key, List<T> def) {
        List<T> member = optList(conv, key);
        return member == null ? def : member;
    }

    /** Returns the JSON member of this at position i */
    public JSON get(int i) {
        checkType(Type.ARRAY);
        // The member is wrapped without copying. Because every mutator copies first, changes made
        // through the result never reach this instance.
        return new JSON(((JSONArray) value).get(i));
    }

    public JSON get(int i, JSON def) {
        checkType(Type.ARRAY);
        if (i >= size()) return def;
        JSON json = get(i);
        if (json.isNull()) return def;
        else return json;
    }

    public JSON opt(int i) { return get(i, null); }

    /** Returns the JSON member of this at key name */
    public JSON get(String name) {
        checkType(Type.OBJECT);
        return new JSON(((JSONObject) value).get(name));
    }

    public JSON get(String name, JSON def) {
        checkType(Type.OBJECT);
        if (!containsKey(name)) return def;
        JSON json = get(name);
        if (json.isNull()) return def;
        else return json;
    }

    public JSON opt(String key) { return get(key, null); }

    /** Returns the map member of this at position i */
    public Map<String, JSON> getMap(int i) {
        return get(i).asMap();
    }

    /** Optionally returns a map member of this at position i */
    public Map<String, JSON> optMap(int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asMap(); 
    }

    /** Returns the map member of this at key name */
    public Map<String, JSON> getMap(String key) {
        return get(key).asMap();
    }

    /** Optionally returns a map member of this at key name */
    public Map<String, JSON> optMap(String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asMap(); 
    }

    /** Returns the array member of this at position i */
    public JSON[] getArray(int i) {
        return get(i).asArray();
    }

    /** Optionally returns an array member of this at position i */
    public JSON[] optArray(int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asArray(); 
    }

    /** Returns the array member of this at key name */
    public JSON[] getArray(String key) {
        return get(key).asArray();
    }

    /** Optionally returns an array member of this at key name */
    public JSON[] optArray(String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asArray(); 
    }

    /** Returns the list member of this at position i */
    public List<JSON> getList(int i) {
        return get(i).asList();
    }

    /** Optionally returns a list member of this at position i */
    public List<JSON> optList(int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asList(); 
    }

    /** Returns the list member of this at key name */
    public List<JSON> getList(String key) {
        return get(key).asList();
    }

    /** Optionally returns a list member of this at key name */
    public List<JSON> optList(String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asList(); 
    }

    /** Returns the int member of the array as an int */
    public int getInt(int i) { return get(i).asInt(); }

    /** Returns the int member of the array as an int */
    public int getInt(int i, int def) { return get(i, new JSON(def)).asInt(); }

    /** Optionally returns an int member of the array as an Integer */
    public Integer optInt(int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asInt(); 
    }

    /** Returns the int member of that at key name */
    public int getInt(String key) { return get(key).asInt(); }

    /** Returns the int member of the object as an int */
    public int getInt(String key, int def) { return get(key, new JSON(def)).asInt(); }

    /** Optionally returns a int member of that at key name */
    public Integer optInt(String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asInt(); 
    }

    /** Returns the long member of the array as a long */
    public long getLong(int i) { return get(i).asLong(); }

    /** Returns the long member of the array as a long */
    public long getLong(int i, long def) { return get(i, new JSON(def)).asLong(); }

    /** Optionally returns a long member of the array as a Long */
    public Long optLong(int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asLong(); 
    }

    /** Returns the long member of that at key name */
    public long getLong(String key) { return get(key).asLong(); }

    /** Returns the long member of the object as a long */
    public long getLong(String key, long def) { return get(key, new JSON(def)).asLong(); }

    /** Optionally returns a long member of that at key name */
    public Long optLong(String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asLong(); 
    }

    /** Returns the float member of the array as a float */
    public float getFloat(int i) { return get(i).asFloat(); }

    /** Returns the float member of the array as a float */
    public float getFloat(int i, float def) { return get(i, new JSON(def)).asFloat(); }

    /** Optionally returns a float member of the array as a Float */
    public Float optFloat(int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asFloat(); 
    }

    /** Returns the float member of that at key name */
    public float getFloat(String key) { return get(key).asFloat(); }

    /** Returns the float member of the object as a float */
    public float getFloat(String key, float def) { return get(key, new JSON(def)).asFloat(); }

    /** Optionally returns a float member of that at key name */
    public Float optFloat(String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asFloat(); 
    }

    /** Returns the double member of the array as a double */
    public double getDouble(int i) { return get(i).asDouble(); }

    /** Returns the double member of the array as a double */
    public Double getDouble(int i, double def) { return get(i, new JSON(def)).asDouble(); }

    /** Optionally returns a double member of the array as a Double */
    public Double optDouble(int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asDouble(); 
    }

    /** Returns the double member of that at key name */
    public double getDouble(String key) { return get(key).asDouble(); }

    /** Returns the double member of the object as a double */
    public double getDouble(String key, double def) { return get(key, new JSON(def)).asDouble(); }

    /** Optionally returns a double member of that at key name */
    public Double optDouble(String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asDouble(); 
    }

    /** Returns the string member of the array as a string */
    public String getString(int i) { return get(i).asString(); }

    /** Returns the string member of the array as a string */
    public String getString(int i, String def) { return get(i, new JSON(def)).asString(); }

    /** Optionally returns a string member of the array as a String */
    public String optString(int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asString(); 
    }

    /** Returns the string member of that at key name */
    public String getString(String key) { return get(key).asString(); }

    /** Returns the string member of the object as a string */
    public String getString(String key, String def) { return get(key, new JSON(def)).asString(); }

    /** Optionally returns a string member of that at key name */
    public String optString(String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asString(); 
    }

    /** Returns the boolean member of the array as a boolean */
    public boolean getBoolean(int i) { return get(i).asBoolean(); }

    /** Returns the boolean member of the array as a boolean */
    public boolean getBoolean(int i, boolean def) { return get(i, new JSON(def)).asBoolean(); }

    /** Optionally returns a boolean member of the array as a Boolean */
    public Boolean optBoolean(int i) {
        JSON json = opt(i);
        return json == null || json.isNull() ? null : json.asBoolean(); 
    }

    /** Returns the boolean member of that at key name */
    public boolean getBoolean(String key) { return get(key).asBoolean(); }

    /** Returns the boolean member of the object as a boolean */
    public boolean getBoolean(String key, boolean def) { return get(key, new JSON(def)).asBoolean(); }

    /** Optionally returns a boolean member of that at key name */
    public Boolean optBoolean(String key) {
        JSON json = opt(key);
        return json == null || json.isNull() ? null : json.asBoolean(); 
    }

    public JSONPointer pointer(String pointer) { return new JSONPointer(this, pointer); }
    public JSONPointer pointer(String... split) { return new JSONPointer(this, split); }

    /**
     * Merges a JSON value into this one.
     *   * Arrays are concatenated and objects are merged member by member
     *   * A null {@code other} leaves this value unchanged
     *   * Mismatched, unequal values cause a {@code JSONException}
     *
     * @param other Another JSON object to merge
     * @return The merged object
     */
    public JSON merge(JSON other) {
        return merge(other, false, true);
    }

    /**
     * Like merge, but a null other yields JSON null and a mismatch yields other, instead of
     * keeping this value or throwing.
     */
    public JSON forceMerge(JSON other) {
        return merge(other, true, true);
    }

    /**
     * Arrays are replaced instead of concatenated, and other wins on a null or a mismatch.
     */
    public JSON overwrite(JSON other) {
        return merge(other, true, false);
    }

    /**
     * force decides what happens on a null other or on mismatched values. append decides whether
     * two arrays are concatenated or the second replaces the first.
     */
    private JSON merge(JSON other, boolean force, boolean append) {
        // With force, a null other erases this value to JSON null. Without force, this value is
        // kept.
        if (other == null || other.isNull()) {
            if (force)
                return new JSON();
            else
                return this;
        }
        if (isNull()) return other;
        if (isArray() && other.isArray()) {
            // Without append, other's array replaces this one. Overwriting [1] with [2] gives [2],
            // whereas merge gives [1,2].
            if (!append) {
                return other;
            } else {
                // asList returns a fresh list, so addAll does not touch this instance.
                List<JSON> these = this.asList();
                these.addAll(other.asList());
                return JSON.array(these);
            }
        } else if (isObject() && other.isObject()) {
            // asMap returns a fresh map, so updating it leaves this instance unchanged. Keys
            // present on both sides are merged recursively with the same flags. For example,
            // {"a":[1]} merged with {"a":[2],"b":3} gives {"a":[1,2],"b":3}.
            Map<String, JSON> thisMap = asMap();
            for (Map.Entry<String, JSON> entry : other.iterateObject()) {
                if (thisMap.containsKey(entry.getKey())) {
                    thisMap.put(entry.getKey(),
                            thisMap.get(entry.getKey()).merge(entry.getValue(), force, append));
                } else {
                    thisMap.put(entry.getKey(), entry.getValue());
                }
            }
            return JSON.object(thisMap);
        } else if (this.equals(other)) {
            return this;
        } else {
            // Under force, the other side wins on any mismatch, including an object against an
            // array.
            if (force)
                return other;
            throw new JSONException("Cannot merge JSON types " + getType() + " and " + other.getType());
        }
    }

    /** Returns the set of key strings for this {@code Object} */
    public Set<String> keySet() {
        checkType(Type.OBJECT);
        // Unmodifiable, so callers cannot alter the underlying object through the key set.
        return Collections.unmodifiableSet(((JSONObject) value).keySet());
    }

    /**
     * Iterates over the key set of this {@code Object}, returning {@code T}
     * objects for each item in the underlying JSON object.
     */
    public <T> Iterable<Map.Entry<String, T>> iterateObject(Converter<T> conv) {
        return asMap(conv).entrySet();
    }

    /** Iterates over the items of this {@code Array}, converted with {@code conv} */
    public <T> Iterable<T> iterateArray(Converter<T> conv) {
        return asList(conv);
    }

    /**
     * Iterates over the key set of this {@code Object}, returning {@code JSON}
     * objects for each item in the underlying JSON object.
     */
    public Iterable<Map.Entry<String, JSON>> iterateObject() {
        // The entries come from a fresh copy, so setValue on them changes nothing in this
        // instance.
        return asMap().entrySet();
    }

    /** Iterates over the items of this {@code Array} */
    public Iterable<JSON> iterateArray() {
        return asList();
    }

    /** Returns the size of this {@code Object} or {@code Array} */
    public int size() {
        // Scalars and null have no size and throw.
        if (getType() == Type.OBJECT)
            return ((JSONObject) value).length();
        else if (getType() == Type.ARRAY)
            return ((JSONArray) value).length();
        else
            throw new JSONException("Expected type OBJECT or ARRAY but got " + getType());
    }

    /** Returns a copy of {@code o} to preserve the immutability of this class. */
    private static JSONObject copyObject(JSONObject o) {
        String[] names = JSONObject.getNames(o);
        if (names == null) names = new String[0];
        return new JSONObject(o, names);
    }

    /** Returns a copy of {@code o} to preserve the immutability of this class. */
    private static JSONArray copyArray(JSONArray o) {
        // Elements are copied by reference, so nested objects and arrays are shared with the
        // original. That sharing is harmless only while every mutator copies the level it changes,
        // as set, add, put and remove do.
        JSONArray copy = new JSONArray();
        for (int i = 0; i < o.length(); ++i) {
            copy.put(o.get(i));
        }
        return copy;
    }

    /** Returns true if this {@code Object} has {@code key} */
    public boolean containsKey(String key) {
        checkType(Type.OBJECT);
        return ((JSONObject) value).has(key);
    }

    public boolean has(String key) { return containsKey(key); }

    /** Returns true if this {@code Object} or {@code Array} contains {@code json} */
    public boolean contains(JSON json) {
        // For objects, the search covers member values, not keys; containsKey checks keys.
        if (getType() == Type.OBJECT) {
            for (String key : keySet())
                if (get(key).equals(json)) return true;
            return false;
        } else if (getType() == Type.ARRAY) {
            for (int i = 0; i < size(); ++i)
                if (get(i).equals(json)) return true;
            return false;
        } else {
            throw new JSONException("Expected type OBJECT or ARRAY but got " + getType());
        }
    }

    /**
     * Sets item {@code k} of this {@code Array} to {@code v}, returning a new
     * {@code JSON} object.
     */
    public JSON set(int k, JSON v) {
        checkType(Type.ARRAY);
        // The copy is made first so this instance stays unchanged; the change lands only in the
        // returned JSON.
        JSONArray newValue = copyArray((JSONArray) value);
        newValue.put(k, getInternalValue(v));
        return new JSON(newValue);
    }

    /**
     * Appends {@code v} to the end of this {@code Array}, returning a new {@code JSON} object.
     */
    public JSON add(JSON v) {
        checkType(Type.ARRAY);
        JSONArray newValue = copyArray((JSONArray) value);
        newValue.put(getInternalValue(v));
        return new JSON(newValue);
    }

    /**
     * Inserts {@code v} as item {@code i} of this {@code Array}, returning a new
     * {@code JSON} object.
     */
    public JSON add(int i, JSON v) {
        checkType(Type.ARRAY);
        JSONArray newValue = copyArray((JSONArray) value);
        newValue.add(i, getInternalValue(v));
        return new JSON(newValue);
    }

    /**
     * Sets {@code key} in this {@code Object} to {@code v}, returning a new
     * {@code JSON} object.
     */
    public JSON put(String key, JSON v) {
        checkType(Type.OBJECT);
        // Same copy-then-change rule as the array mutators.
        JSONObject newValue = copyObject((JSONObject) value);
        newValue.put(key, getInternalValue(v));
        return new JSON(newValue);
    }

    /** Removes item {@code i} from this {@code Array}, returning a new {@code JSON} object. */
    public JSON remove(int i) {
        checkType(Type.ARRAY);
        JSONArray newValue = copyArray((JSONArray) value);
        newValue.remove(i);
        return new JSON(newValue);
    }

    /** Removes {@code key} from this {@code Object}, returning a new {@code JSON} object. */
    public JSON remove(String key) {
        checkType(Type.OBJECT);
        JSONObject newValue = copyObject((JSONObject) value);
        newValue.remove(key);
        return new JSON(newValue);
    }

    /** Clears this {@code Object} or {@code Array}, returning a new {@code JSON} object. */
    public JSON clear() {
        // The result is an empty value of the same kind, and this instance is unchanged.
        if (getType() == Type.OBJECT) {
            return new JSON(new JSONObject());
        } else if (getType() == Type.ARRAY) {
            return new JSON(new JSONArray());
        } else {
            throw new JSONException("Expected type OBJECT or ARRAY but got " + getType());
        }
    }

    /** Constructs a new {@code JSON} object from a list of keys and values. */
    public static JSON object(Object... items) {
        // The assert runs only when assertions are enabled. Otherwise an odd count fails at
        // items[i+1] with ArrayIndexOutOfBoundsException.
        assert(items.length % 2 == 0);
        JSONObject obj = new JSONObject();
        for (int i = 0; i < items.length; i += 2) {
            // Keys are checked at runtime. Values go through getInternalValue, which rejects
            // unsupported types and turns a Java null into JSONObject.NULL.
            if (!(items[i] instanceof String))
                throw new JSONException("JSON object keys should be strings");
            obj.put((String) items[i], getInternalValue(items[i+1]));
        }
        return new JSON(obj);
    }

    /** Constructs a new {@code JSON} object from a Java {@code Map<String, JSON>}. */
    public static JSON object(Map<String, JSON> items) {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, JSON> entry : items.entrySet()) {
            obj.put(entry.getKey(), getInternalValue(entry.getValue()));
        }
        return new JSON(obj);
    }

    /** Constructs a new {@code JSON} object from a Java {@code Map<String, T>}
     * using a given Converter to encode the data.
     */
    public static <T> JSON object(Converter<T> conv, Map<String, T> items) {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, T> entry : items.entrySet()) {
            obj.put(entry.getKey(), getInternalValue(conv.toJSON(entry.getValue())));
        }
        return new JSON(obj);
    }

    /**
     * Constructs a new {@code JSON} object from a list of items.
     */
    public static JSON array(Object... items) {
        JSONArray arr = new JSONArray();
        for (Object item : items) {
            // Each item is checked and unwrapped, and a Java null item becomes JSONObject.NULL.
            arr.put(getInternalValue(item));
        }
        return new JSON(arr);
    }

    /**
     * Constructs a new {@code JSON} object from a Java {@code List<JSON>}.
     */
    public static JSON array(List<JSON> items) {
        JSONArray arr = new JSONArray();
        for (JSON item : items) {
            arr.put(getInternalValue(item));
        }
        return new JSON(arr);
    }

    /**
     * Constructs a new {@code JSON} object from a Java {@code List<T>}
     * using a given Converter to encode the data.
     */
    public static <T> JSON array(Converter<T> conv, List<T> items) {
        JSONArray arr = new JSONArray();
        for (T item : items) {
            arr.put(getInternalValue(conv.toJSON(item)));
        }
        return new JSON(arr);
    }

    /**
     * Parses a JSON string into a {@code JSON} object.
     */
    public static JSON parse(String data) {
        // Wrapping the text in brackets lets the array parser accept any top-level value,
        // including a bare scalar: "5" becomes "[5]" with one element.
        JSONArray arr = new JSONArray("["+data+"]");

        // Exactly one element must come out. "1,2" parses as "[1,2]" with two elements and an
        // empty string parses as "[]" with none, and both are rejected here.
        if (arr.length() != 1) throw new JSONException("Syntax error in "+data);

        return new JSON(arr.get(0));
    }

    /**
     * Alias for {@link #parse(String)}
     */
    public static JSON loads(String data) {
        return parse(data);
    }

    /**
     * Reads JSON data from a local file into a {@code JSON} object.
     */
    public static JSON load(File file) throws IOException {
        return parse(FileUtil.readText(file));
    }

    /**
     * Reads JSON data from a URL into a {@code JSON} object.
     */
    public static JSON load(URL url) throws IOException {
        return parse(FileUtil.readText(url));
    }

    /**
     * Reads JSON data from a stream into a {@code JSON} object.
     */
    public static JSON load(InputStream f) throws IOException {
        return parse(FileUtil.readText(f));
    }

    /** Returns a string representation of this {@code JSON} value. */
    public String repr(int indent) {
        if (getType() == Type.OBJECT) {
            return ((JSONObject) value).toString(indent);
        } else if (getType() == Type.ARRAY) {
            return ((JSONArray) value).toString(indent);
        } else {
            return JSONObject.valueToString(value);
        }
    }

    /** Returns a string representation of this {@code JSON} value. */
    public String repr() {
        return repr(0);
    }

    /** Alias for {@link #repr()}. */
    public String dumps() {
        return repr();
    }

    /** Alias for {@link #repr(int)}. */
    public String dumps(int indent) {
        return repr(indent);
    }

    /** Writes a string representation of this {@code JSON} value to a local file. */
    public void dump(File file) throws IOException {
        FileUtil.writeText(file, repr());
    }

    /** Writes a string representation of this {@code JSON} value to a local file. */
    public void dump(File file, int indent) throws IOException {
        FileUtil.writeText(file, repr(indent));
    }

    /** Writes a string representation of this {@code JSON} value to a data stream. */
    public void dump(OutputStream file) throws IOException {
        FileUtil.writeText(file, repr());
    }

    /** Writes a string representation of this {@code JSON} value to a data stream. */
    public void dump(OutputStream file, int indent) throws IOException {
        FileUtil.writeText(file, repr(indent));
    }

    /** Returns a proper JSON string */
    @Override
    public String toJSONString() {
        return repr();
    }

    /** Returns a JSON string */
    @Override
    public String toString() {
        return repr();
    }

    /** A hash code of the underlying value. */
    @Override
    public int hashCode() {
        // This must stay consistent with equals. Every null instance hashes to 0, and value may be
        // Java null here.
        return isNull() ? 0 : value.hashCode();
    }

    /** Compares the underlying values of two {@code JSON} objects. */
    @Override
    public boolean equals(Object obj) {
        // A null instance equals any other null instance, whether it holds Java null or
        // JSONObject.NULL. Non-null values use the underlying equals, so Integer 1 and Long 1
        // differ.
        if (isNull())
            return (obj instanceof JSON) && ((JSON) obj).isNull();
        else
            return (obj instanceof JSON) && value.equals(((JSON) obj).value);
    }

    /** Returns the type of a {@code JSON} or underlying JSON object */
    private static Type getExternalType(Object obj) {
        if (obj instanceof JSON) return ((JSON) obj).getType();
        else return getInternalType(obj);
    }

    /** Returns the type of an underlying JSON object */
    private static Type getInternalType(Object obj) {
        // A Java null and JSONObject.NULL both map to NULL, so either may be held in value. Code
        // that reads value must test isNull first.
        if (obj == null || JSONObject.NULL.equals(obj)) {
            return Type.NULL;
        } else if (obj instanceof JSONObject) {
            return Type.OBJECT;
        } else if (obj instanceof JSONArray) {
            return Type.ARRAY;
        } else if (obj instanceof Integer || obj instanceof Long) {
            return Type.INTEGER;
        } else if (obj instanceof Float || obj instanceof Double) {
            return Type.FLOAT;
        } else if (obj instanceof String) {
            return Type.STRING;
        } else if (obj instanceof Boolean) {
            return Type.BOOLEAN;
        } else {
            // Any other class, such as a java.util Map or List or an array, is rejected here.
            // Every constructor and builder therefore fails on unsupported values instead of
            // storing them.
            throw new JSONException(obj.toString() + " is not a valid JSON value");
        }
    }

    /**
     * Produces the form stored inside JSONObject and JSONArray: a JSON wrapper is unwrapped to its
     * raw value, and a Java null becomes JSONObject.NULL.
     */
    private static Object getInternalValue(Object obj) {
        getExternalType(obj);  // Throws exceptions for invalid values
        if (obj == null)
            return JSONObject.NULL;
        else if (obj instanceof JSON)
            return ((JSON) obj).value;
        else
            return obj;
    }

    /**
     * Creates a converter that converts lists of objects.
     * @param conv A converter to convert the elements in the list
     */
    public static <T> ListConverter<T> cList(Converter<T> conv) {
        return new ListConverter<T>(conv);
    }

    /**
     * Creates a converter that converts maps of objects.
     * @param conv A converter to convert the values in the map
     */
    public static <T> MapConverter<T> cMap(Converter<T> conv) {
        return new MapConverter<T>(conv);
    }
}
