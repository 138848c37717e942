/*
 * Base for JSON-configured objects: setBlueprintJSON stores the configuration, merged onto a base
 * asset when one is named, and the typed getters read single keys from it with loose conversion,
 * returning null or false when a key is missing.
 */
package net.dorneto.inceptus.generator.util;

import assets.Assets;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

public abstract class Blueprint {
    public JSON blueprint;

    protected void setBlueprintJSON(JSON blueprint) {
        this.blueprint = blueprint;
        // A "base" key names a JSON asset fetched from the loader; the stored JSON becomes
        // base.overwrite(blueprint).
        if (blueprint.has("base")) {
            JSON base = Assets.getInstance().getLoader(JSONLoader.class).get(blueprint.getString("base"));
            this.blueprint = base.overwrite(blueprint);
        }
        // The assertion loop walks the argument's own keys, not the merged ones, and runs only
        // with assertions enabled.
        Set<String> keys = new LinkedHashSet<>(Arrays.asList(expectedKeys()));
        for (String k : blueprint.keySet())
            assert keys.contains(k);
    }

    public abstract void fromJSON(JSON json);

    protected boolean has(String key) { return blueprint.containsKey(key); }

    /**
     * Numbers and booleans come back as their text; arrays, objects and any other kind give null,
     * just as a missing key does.
     */
    protected String getString(String key) {
        JSON o = blueprint.opt(key);
        if (o == null) return null;
        if (o.isLong()) return Long.toString(o.asLong());
        if (o.isDouble()) return Double.toString(o.asDouble());
        if (o.isBoolean()) return Boolean.toString(o.asBoolean());
        if (o.isString()) return o.asString();
        return null;
    }

    /**
     * A missing key gives false; a long counts as true unless it is zero; any other value
     * getString can render, such as a double or a string, counts as true.
     */
    protected boolean getBoolean(String key) {
        JSON o = blueprint.opt(key);
        if (o == null) return false;
        if (o.isBoolean()) return o.asBoolean();
        if (o.isLong()) return (o.asLong() != 0L);
        return (getString(key) != null);
    }

    /**
     * Parses the text from getString, so a double 3.5 gives "3.5", fails to parse, prints the
     * trace and yields null; a long beyond int range ends the same way.
     */
    protected Integer getInteger(String key) {
        String s = getString(key);
        if (s == null) return null;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected Long getLong(String key) {
        String s = getString(key);
        if (s == null) return null;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected Double getDouble(String key) {
        String s = getString(key);
        if (s == null) return null;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected abstract String[] expectedKeys();
}
