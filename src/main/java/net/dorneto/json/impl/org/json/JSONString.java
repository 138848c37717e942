package net.dorneto.json.impl.org.json;

/**
 * A value that writes itself as JSON text.
 */
public interface JSONString {

    /** Returns this value as JSON text. */
    public String toJSONString();
}
