package net.dorneto.json.impl.org.json;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dorneto.json.JSONException;

/**
 * A JSON object: members in the order they were put. Values are JSONObject, JSONArray, String,
 * Integer, Long, Float, Double, Boolean or NULL; JSON checks them before they are put.
 */
public class JSONObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The JSON null, held where a member or an item is null. */
    public static final Object NULL = new Null();

    /**
     * Copies made by serialization (saves, SerialClone) equal NULL and read back as NULL, so a
     * null survives them.
     */
    private static final class Null implements Serializable {
        private static final long serialVersionUID = 1L;

        @Override public boolean equals(Object o) { return o instanceof Null; }
        @Override public int hashCode() { return 0; }
        @Override public String toString() { return "null"; }
        private Object readResolve() { return NULL; }
    }

    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    /** A copy of the members of {@code jo} named in {@code names}; the values are shared. */
    public JSONObject(JSONObject jo, String[] names) {
        for (String name : names) {
            if (jo.has(name))
                map.put(name, jo.map.get(name));
        }
    }

    /** Returns the member {@code key}; throws if there is none. */
    public Object get(String key) {
        Object value = map.get(key);
        if (value == null)
            throw new JSONException("No member " + valueToString(key));
        return value;
    }

    /** Returns the keys of {@code jo}. */
    public static String[] getNames(JSONObject jo) {
        return jo.map.keySet().toArray(new String[0]);
    }

    /** Returns the member {@code key}: a string as it is, any other value as JSON text. */
    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : valueToString(value);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    /** Returns true if the member {@code key} is missing or null. */
    public boolean isNull(String key) {
        return !has(key) || NULL.equals(map.get(key));
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public int length() {
        return map.size();
    }

    /** Puts {@code value}; a Java null (the value of {@code new JSON()}) is held as NULL. */
    public void put(String key, Object value) {
        map.put(key, value == null ? NULL : value);
    }

    public void remove(String key) {
        map.remove(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JSONObject && map.equals(((JSONObject) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    /** Returns this object as JSON text on one line. */
    @Override
    public String toString() {
        return toString(0);
    }

    /** Returns this object as JSON text; see {@link #write}. */
    public String toString(int indent) {
        return write(this, indent);
    }

    /** Returns {@code value} as JSON text on one line; a Java null is written as null. */
    public static String valueToString(Object value) {
        return write(value, 0);
    }

    /**
     * Returns {@code value} as JSON text. With an indent above 0, each member and item of a
     * non-empty object or array goes on a line of its own, indented by {@code indent} spaces a
     * level. A Float or Double with no fraction is written without ".0", so it reads back as an
     * integer.
     */
    static String write(Object value, int indent) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, indent, 0);
        return sb.toString();
    }

    /** Appends {@code value} as JSON text at nesting level {@code depth}. */
    private static void write(StringBuilder sb, Object value, int indent, int depth) {
        if (value instanceof String) {
            quote(sb, (String) value);
        } else if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new JSONException(value + " is not a JSON number");
            String s = value.toString();
            sb.append(s.endsWith(".0") ? s.substring(0, s.length() - 2) : s);
        } else if (value == null || value instanceof Integer || value instanceof Long
                || value instanceof Boolean || NULL.equals(value)) {
            sb.append(value);
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            boolean isObject = value instanceof JSONObject;
            Collection<?> items = isObject ? ((JSONObject) value).map.entrySet()
                                           : ((JSONArray) value).items();
            sb.append(isObject ? '{' : '[');
            int n = 0;
            for (Object item : items) {
                if (n++ > 0)
                    sb.append(',');
                newLine(sb, indent, depth + 1);
                if (isObject) {
                    Map.Entry<?, ?> member = (Map.Entry<?, ?>) item;
                    quote(sb, (String) member.getKey());
                    sb.append(indent > 0 ? ": " : ":");
                    item = member.getValue();
                }
                write(sb, item, indent, depth + 1);
            }
            if (n > 0)
                newLine(sb, indent, depth);
            sb.append(isObject ? '}' : ']');
        } else {
            throw new JSONException(value + " is not a JSON value");
        }
    }

    private static void newLine(StringBuilder sb, int indent, int depth) {
        if (indent > 0) {
            sb.append('\n');
            for (int i = indent * depth; i > 0; i--)
                sb.append(' ');
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            int i = "\"\\\b\t\n\f\r".indexOf(c);
            if (i >= 0)
                sb.append('\\').append("\"\\btnfr".charAt(i));
            else if (c < ' ')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        sb.append('"');
    }
}
