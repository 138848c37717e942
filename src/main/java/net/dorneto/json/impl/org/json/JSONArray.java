package net.dorneto.json.impl.org.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorneto.json.JSONException;

/**
 * A JSON array, holding the same kinds of values as JSONObject.
 */
public class JSONArray implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> list = new ArrayList<Object>();

    public JSONArray() {
    }

    /** Parses {@code source}, which must hold one JSON array and nothing else. */
    public JSONArray(String source) {
        JSONTokener x = new JSONTokener(source);
        Object value = x.nextValue();
        if (!(value instanceof JSONArray) || x.nextClean() != 0)
            throw x.syntaxError("Expected one array");
        list.addAll(((JSONArray) value).list);
    }

    public Object get(int index) {
        checkIndex(index, list.size() - 1);
        return list.get(index);
    }

    public int length() {
        return list.size();
    }

    public void put(Object value) {
        add(list.size(), value);
    }

    /** Replaces item {@code index}; as in JSONObject.put, a Java null is held as NULL. */
    public void put(int index, Object value) {
        checkIndex(index, list.size() - 1);
        list.set(index, value == null ? JSONObject.NULL : value);
    }

    /**
     * Inserts {@code value} before item {@code index}; an index equal to the length appends. A
     * Java null is held as NULL.
     */
    public void add(int index, Object value) {
        checkIndex(index, list.size());
        list.add(index, value == null ? JSONObject.NULL : value);
    }

    public void remove(int index) {
        checkIndex(index, list.size() - 1);
        list.remove(index);
    }

    private void checkIndex(int index, int max) {
        if (index < 0 || index > max)
            throw new JSONException("Index " + index + " out of range 0.." + max);
    }

    List<Object> items() {
        return list;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JSONArray && list.equals(((JSONArray) o).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    /** Returns this array as JSON text on one line. */
    @Override
    public String toString() {
        return toString(0);
    }

    /** Returns this array as JSON text; see {@link JSONObject#write}. */
    public String toString(int indent) {
        return JSONObject.write(this, indent);
    }
}
