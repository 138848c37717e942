/*
 * Loads item definitions from every asset matching /items/<name>.json, merging them into one JSON
 * object before building anything. The merged config section is read first and handed to each
 * definition as its defaults. Items under categories get their category name written into their
 * JSON, and items under other are added as they are. Definitions are stored by id.
 */
package net.dorneto.inceptus.item;

import assets.Assets;
import assets.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

public class ItemRegistry extends AbstractRegistry<String, ItemDefinition> {

    /**
     * Shared item defaults and container ids; this stays empty until initialize finds a config
     * section.
     */
    private JSON config;

    public ItemRegistry() {
        config = JSON.object();
    }

    @Override
    public void initialize(AssetLocator loc, AssetManager mgr) {
        JSONLoader loader = mgr.getLoader(JSONLoader.class);

        JSON json = JSON.object();
        // The pattern allows a single path segment with no dot before .json, so files in nested
        // folders are not picked up.
        for (String res : loc.findAssets("/items/[^\\./]+\\.json")) {
            Logging.log("ItemRegistry", "Pulling items from %s", res);
            json = json.merge(loader.get(res));
        }

        if (json.has("config"))
            config = json.get("config");

        if (json.has("categories")) {
            for (Map.Entry<String, JSON> cat : json.get("categories").iterateObject()) {
                String category = cat.getKey();
                for (JSON itemJSON : cat.getValue().iterateArray()) {
                    ItemDefinition itemDef = new ItemDefinition(config, itemJSON.put("category", new JSON(category)));
                    put(itemJSON.getString("id"), itemDef);
                }
            }
        }

        if (json.has("other")) {
            for (JSON itemJSON : json.get("other").iterateArray()) {
                ItemDefinition itemDef = new ItemDefinition(config, itemJSON);
                put(itemJSON.getString("id"), itemDef);
            }
        }
    }


    public JSON getConfig() {
        return config;
    }

    /**
     * Relies on the global Assets instance having this registry loaded.
     */
    public static GameItem generate(String itemId) {
        return Assets.getInstance().getRegistry(ItemRegistry.class).get(itemId).generate();
    }

    /**
     * Linear scan. equals is called on the argument, so a definition with a null category never
     * matches.
     */
    public List<ItemDefinition> getByCategory(String category) {
        List<ItemDefinition> res = new ArrayList<ItemDefinition>();
        for (ItemDefinition item : assets()) {
            if (category.equals(item.getCategory()))
                res.add(item);
        }
        return res;
    }

}
