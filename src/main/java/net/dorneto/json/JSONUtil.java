/*
 * Converts between JSON values and geometry types, enums, pairs, weighted selections, sets and
 * maps with a fallback value, all through the JSON.Converter interface. Each converter class
 * supplies fromJSON, toJSON and newArray, either directly or by inheritance. The generic
 * converters wrap element converters supplied by the caller, so they can be nested; for example,
 * SelectionConverter builds a PairConverter from cDouble and its own value converter. Shared
 * instances and factory methods at the bottom are the usual entry points, and collidableFromJSON
 * tries the rectangle form before the polygon form.
 */
package net.dorneto.json;

import static net.dorneto.json.JSON.cDouble;
import static net.dorneto.json.JSON.cString;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.DefaultHashMap;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Poly2D;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Selection;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.json.JSON.Converter;

public class JSONUtil
{
    /**
     * Reads either a two-element array [x, y] or an object with "x" and "y" keys, but always
     * writes the array form, so object input comes back out as an array.
     */
    public static class Vec2DConverter implements Converter<Vec2D> {

        public Vec2D fromJSON(JSON json) throws JSONException {
            if (json.isArray()) {
                // The size check rejects input such as [1, 2, 3] instead of silently ignoring the
                // third element.
                if (json.size() != 2) throw new JSONException("Vec2D JSON must have 2 elements");
                return new Vec2D(json.getDouble(0), json.getDouble(1));
            } else {
                return new Vec2D(json.getDouble("x"), json.getDouble("y"));
            }
        }

        public JSON toJSON(Vec2D v) {
            return JSON.array(v.x, v.y);
        }

        @Override
        public Vec2D[] newArray(int length) { return new Vec2D[length]; }
    }

    /**
     * Follows the same rules as Vec2DConverter but reads the numbers with getInt.
     */
    public static class Vec2IConverter implements Converter<Vec2I> {

        public Vec2I fromJSON(JSON json) throws JSONException {
            if (json.isArray()) {
                if (json.size() != 2) throw new JSONException("Vec2I JSON must have 2 elements");
                return new Vec2I(json.getInt(0), json.getInt(1));
            } else {
                return new Vec2I(json.getInt("x"), json.getInt("y"));
            }
        }

        public JSON toJSON(Vec2I v) {
            return JSON.array(v.x, v.y);
        }

        @Override
        public Vec2I[] newArray(int length) { return new Vec2I[length]; }
    }

    /**
     * Uses a flat array in the order x, y, w, h; there is no length check, so elements after index
     * 3 are never read.
     */
    public static class Rect2IConverter implements Converter<Rect2I> {

        @Override
        public Rect2I fromJSON(JSON json) throws JSONException {
            return new Rect2I(json.getInt(0), json.getInt(1),
                              json.getInt(2), json.getInt(3));
        }

        @Override
        public JSON toJSON(Rect2I r) {
            return JSON.array(r.x, r.y, r.w, r.h);
        }

        @Override
        public Rect2I[] newArray(int length) { return new Rect2I[length]; }
    }

    public static class Rect2DConverter implements Converter<Rect2D> {

        @Override
        public Rect2D fromJSON(JSON json) throws JSONException {
            return new Rect2D(json.getDouble(0), json.getDouble(1),
                              json.getDouble(2), json.getDouble(3));
        }

        @Override
        public JSON toJSON(Rect2D r) {
            return JSON.array(r.x, r.y, r.w, r.h);
        }

        @Override
        public Rect2D[] newArray(int length) { return new Rect2D[length]; }
    }

    /**
     * A polygon is an array of vertices, each parsed by cVec2D, so a vertex may be written as [x,
     * y] or {"x":..,"y":..}; output always uses the array form.
     */
    public static class Poly2DConverter implements Converter<Poly2D> {

        @Override
        public Poly2D fromJSON(JSON json) throws JSONException {
            return new Poly2D(json.asList(cVec2D));
        }

        @Override
        public JSON toJSON(Poly2D p) {
            return JSON.cList(cVec2D).toJSON(p.vertices());
        }

        @Override
        public Poly2D[] newArray(int length) { return new Poly2D[length]; }
    }

    /**
     * Matches constants case-insensitively by lowercasing both the constant names and the input,
     * and writes lowercase names, so a constant NORTH accepts "North" or "north" and is written as
     * "north".
     */
    public static class EnumConverter<E extends Enum<E>> implements Converter<E> {

        private Class<E> enumClass;
        private Map<String,E> values;

        public EnumConverter(Class<E> enumClass) {
            this.enumClass = enumClass;
            // A LinkedHashMap keeps the constants in declaration order.
            values = new LinkedHashMap<String,E>();
            for (E e : enumClass.getEnumConstants())
                values.put(e.name().toLowerCase(), e);
        }

        public E fromJSON(JSON json) throws JSONException {
            String s = json.asString().toLowerCase();
            if (!values.containsKey(s))
                throw new JSONException("Invalid enum value "+s);
            return values.get(s);
        }

        public JSON toJSON(E e) {
            // A null argument fails this check, so it raises JSONException instead of a
            // NullPointerException from e.name().
            if (!values.containsValue(e))
                throw new JSONException("Invalid enum value "+e);
            return new JSON(e.name().toLowerCase());
        }

        @Override
        public E[] newArray(int length) {
            // E is erased at runtime, so Array.newInstance with the stored class is needed to
            // create an array of the real enum type, which keeps the cast valid.
            @SuppressWarnings("unchecked")
            E[] ret = (E[]) Array.newInstance(enumClass, length);
            return ret;
        }
    }

    /**
     * Represents a pair as a two-element array, with the first element handled by conv1 and the
     * second by conv2.
     */
    public static class PairConverter<T1,T2> implements Converter<Pair<T1,T2>> {

        private Converter<T1> conv1;
        private Converter<T2> conv2;

        public PairConverter(Converter<T1> conv1, Converter<T2> conv2) {
            this.conv1 = conv1;
            this.conv2 = conv2;
        }

        @Override
        public Pair<T1,T2> fromJSON(JSON json) throws JSONException {
            // Any other shape, such as an object or an array of length 3, throws.
            if (json.isArray() && json.size()==2) {
                return new Pair<T1,T2>(json.get(conv1,0), json.get(conv2,1));
            }
            throw new JSONException("Expected JSON array of length 2");
        }

        @Override
        public JSON toJSON(Pair<T1,T2> p) {
            return JSON.array(conv1.toJSON(p.first), conv2.toJSON(p.second));
        }

        @SuppressWarnings("unchecked")
        @Override
        public Pair<T1,T2>[] newArray(int length) {
            // Java cannot create a generic array directly, so a raw array is created and cast
            // unchecked.
            return new Pair[length];
        }
    }

    /**
     * Reads a list of weighted options, or a single value that becomes a one-option selection, and
     * always writes every option as a [weight, value] pair.
     */
    public static class SelectionConverter<T> implements Converter<Selection<T>> {

        private Converter<T> valueConv;
        private PairConverter<Double,T> pairConv;

        public SelectionConverter(Converter<T> valueConv) {
            this.valueConv = valueConv;
            this.pairConv = new PairConverter<Double,T>(cDouble, valueConv);
        }

        @Override
        public Selection<T> fromJSON(JSON json) throws JSONException {
            if (json.isArray()) {
                Selection<T> sel = new Selection<T>();
                for (JSON prob : json.iterateArray()) {
                    // An element the value converter accepts is taken as a bare option with weight
                    // 1, and anything else must be a [weight, value] pair; with cString, ["a", [3,
                    // "b"]] gives a with weight 1 and b with weight 3.
                    if (prob.is(valueConv))
                        sel.add(1, valueConv.fromJSON(prob));
                    else
                        sel.add(pairConv.fromJSON(prob));
                }
                return sel;
            } else {
                return new Selection<T>(valueConv.fromJSON(json));
            }
        }

        @Override
        public JSON toJSON(Selection<T> sel) {
            return JSON.array(pairConv, sel.getOptions());
        }

        @SuppressWarnings("unchecked")
        @Override
        public Selection<T>[] newArray(int length) {
            return new Selection[length];
        }
    }

    /**
     * Also accepts an object that maps option strings to numeric weights, in addition to the array
     * and single-value forms.
     */
    public static class StringSelectionConverter extends SelectionConverter<String> {

        public StringSelectionConverter() {
            super(cString);
        }

        @Override
        public Selection<String> fromJSON(JSON json) throws JSONException {
            if (json.isObject()) {
                // Special case for objects whose keys are strings and whose
                // values are numbers
                List<String> keys = new ArrayList<String>(json.keySet());
                // Sorting makes the order of the options independent of the object's key order, so
                // {"b":1,"a":2} always yields a (weight 2) followed by b (weight 1).
                Collections.sort(keys);
                Selection<String> sel = new Selection<String>();
                for (String key : keys) {
                    // A single non-numeric weight makes the whole parse fail.
                    if (!json.isDouble(key))
                        throw new JSONException("Selection weights should be numbers");
                    double weight = json.getDouble(key);
                    sel.add(weight, key);
                }
                return sel;
            } else {
                return super.fromJSON(json);
            }
        }
    }

    /**
     * Reads a JSON array into a set. The LinkedHashSet keeps the order in which elements first
     * appear and collapses duplicates, so ["x","y","x"] becomes {x, y}.
     */
    public static class HashSetConverter<T> implements Converter<HashSet<T>> {

        private Converter<T> conv;

        public HashSetConverter(Converter<T> conv) {
            this.conv = conv;
        }

        @Override
        public HashSet<T> fromJSON(JSON json) throws JSONException {
            return new LinkedHashSet<T>(json.asList(conv));
        }

        @Override
        public JSON toJSON(HashSet<T> set) {
            // The set is copied into a list so that it can be written with the list-based
            // JSON.array overload, in the set's iteration order.
            return JSON.array(conv, new ArrayList<T>(set));
        }

        @SuppressWarnings("unchecked")
        @Override
        public HashSet<T>[] newArray(int length) {
            return new HashSet[length];
        }
    }

    /**
     * Also accepts an object whose keys are included only when their value is non-null and true,
     * so {"a":true,"b":false,"c":null} yields {a}.
     */
    public static class StringSetConverter extends HashSetConverter<String> {

        public StringSetConverter() {
            super(cString);
        }

        @Override
        public HashSet<String> fromJSON(JSON json) throws JSONException {
            if (json.isObject()) {
                // Special case for objects whose values are true/false,
                // but really just interpreting them as a Set
                HashSet<String> ret = new LinkedHashSet<String>();
                for (String key : json.keySet()) {
                    JSON value = json.get(key);
                    // isNull is checked first so that null values are skipped instead of being
                    // passed to asBoolean.
                    if (!value.isNull() && value.asBoolean())
                        ret.add(key);
                }
                return ret;
            } else {
                return super.fromJSON(json);
            }
        }
    }

    /**
     * Maps a JSON object with string keys to a DefaultHashMap. The reserved key "default" holds
     * the fallback value instead of being an ordinary entry.
     */
    public static class DefaultHashMapConverter<T> implements Converter<DefaultHashMap<String,T>> {

        private Converter<T> valueConv;
        private T defaultValue;

        public DefaultHashMapConverter(Converter<T> valueConv, T defaultValue) {
            this.valueConv = valueConv;
            this.defaultValue = defaultValue;
        }

        public DefaultHashMapConverter(Converter<T> valueConv) {
            this(valueConv, null);
        }

        @Override
        public DefaultHashMap<String,T> fromJSON(JSON json) throws JSONException {
            T defaultVal = defaultValue;
            // A "default" key in the JSON overrides the constructor's default, and it is removed
            // before asMap so that it does not become an entry; with an int converter,
            // {"default":0,"a":5} gives the map {a=5} with default 0.
            if (json.has("default")) {
                defaultVal = json.get(valueConv, "default");
                json = json.remove("default");
            }
            return new DefaultHashMap<String,T>(
                    json.asMap(valueConv), defaultVal);
        }

        @Override
        public JSON toJSON(DefaultHashMap<String,T> val) {
            // A real entry named "default" would collide with the written fallback value, so it is
            // rejected.
            if (val.containsKey("default"))
                throw new JSONException("DefaultHashMap can't be converted to JSON because it contains key 'default'");
            // The "default" entry is always written, using the map's own default value.
            return JSON.object(valueConv, val).put("default", valueConv.toJSON(val.getDefaultValue()));
        }

        @Override
        public DefaultHashMap<String,T>[] newArray(int length) {
            @SuppressWarnings("unchecked")
            DefaultHashMap<String,T>[] ret = new DefaultHashMap[length];
            return ret;
        }
    }

    /**
     * These shared instances keep no per-call state, so every caller can reuse them;
     * Poly2DConverter reads cVec2D when its methods are called, not when it is constructed.
     */
    public static final Vec2DConverter cVec2D = new Vec2DConverter();
    public static final Vec2IConverter cVec2I = new Vec2IConverter();
    public static final Rect2IConverter cRect2I = new Rect2IConverter();
    public static final Rect2DConverter cRect2D = new Rect2DConverter();
    public static final Poly2DConverter cPoly2D = new Poly2DConverter();

    public static final StringSelectionConverter cStringSelection = new StringSelectionConverter();
    public static final StringSetConverter cStringSet = new StringSetConverter();

    /**
     * Each call builds a new converter, and EnumConverter fills its lookup map in the constructor,
     * so callers can keep and reuse the result.
     */
    public static <E extends Enum<E>> EnumConverter<E> cEnum(Class<E> clazz) {
        return new EnumConverter<E>(clazz);
    }

    public static <T1,T2> PairConverter<T1,T2> cPair(Converter<T1> conv1, Converter<T2> conv2) {
        return new PairConverter<T1,T2>(conv1, conv2);
    }

    public static <T> SelectionConverter<T> cSelection(Converter<T> valueConv) {
        return new SelectionConverter<T>(valueConv);
    }

    public static <T> HashSetConverter<T> cHashSet(Converter<T> valueConv) {
        return new HashSetConverter<T>(valueConv);
    }

    /**
     * The resulting converter has a null fallback value unless the parsed JSON contains a
     * "default" key.
     */
    public static <T> DefaultHashMapConverter<T> cDefaultHashMap(Converter<T> valueConv) {
        return new DefaultHashMapConverter<T>(valueConv);
    }

    /**
     * Any input that rectangle parsing rejects with JSONException is read as a list of polygon
     * vertices. Because Rect2DConverter does not check length, an array whose first four elements
     * are numbers is always a rectangle. A failure while parsing the polygon propagates to the
     * caller.
     */
    public static Collidable2D collidableFromJSON(JSON json) {
        try {
            return cRect2D.fromJSON(json);
        } catch (JSONException e) {
            return new Poly2D(json.asList(cVec2D));
        }
    }
}
