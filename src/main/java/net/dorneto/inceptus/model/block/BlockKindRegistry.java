/*
 * Loads every block kind from /blocks/kinds.json into BlockProperties, keyed by kind name. Each
 * kind without its own "script" receives the file's top-level "defaultScript" before parsing.
 * Lookups fall back to the "default" kind before failing.
 */
package net.dorneto.inceptus.model.block;

import java.util.Map;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetException;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

public class BlockKindRegistry extends AbstractRegistry<String, BlockProperties> {

    private JSON config;

    @Override
    public BlockProperties get(String id) {
        // An unknown id resolves to the "default" entry, and an AssetException is thrown only when
        // that entry is missing too.
        BlockProperties result = opt(id);
        if (result == null) result = opt("default");
        if (result == null)
            throw new AssetException("Asset " + id
                + " not found in registry " + getClass().getSimpleName());
        return result;
    }

    @Override
    public void initialize(AssetLocator locator, AssetManager m) {
        JSONLoader ljson = m.getLoader(JSONLoader.class);
        config = ljson.get("/blocks/kinds.json");
        for (Map.Entry<String, JSON> entry : config.get("kinds").iterateObject()) {
            // Inline default scripts
            JSON pjson = entry.getValue();
            JSON script = pjson.opt("script");
            // The script is filled in before constructing BlockProperties because its constructor
            // reads "script" as a required field.
            if (script == null) script = config.get("defaultScript");
            pjson = pjson.put("script", script);
            BlockProperties props = new BlockProperties(entry.getKey(), pjson);
            put(entry.getKey(), props);
        }
    }
}
