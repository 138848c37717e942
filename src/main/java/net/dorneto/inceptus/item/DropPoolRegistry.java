/*
 * Builds one DropPool for each key of the loot JSON file, using that key as the pool's id, and
 * hands item choice to the pool registered under a given id.
 */
package net.dorneto.inceptus.item;

import java.util.Map;
import java.util.Random;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.scripting.ScriptContext;
import net.dorneto.json.JSON;

public class DropPoolRegistry extends AbstractRegistry<String, DropPool>
{
    public DropPoolRegistry() {
        super();
    }

    @Override
    public void initialize(AssetLocator locator, AssetManager fetcher) {
        JSON j = fetcher.getLoader(JSONLoader.class).get("/items/loot/droppools.json");

        for (Map.Entry<String, JSON> e : j.iterateObject()) {
            put(e.getKey(), new DropPool(e.getKey(), e.getValue()));
        }
    }

    public GameItem chooseOne(ScriptContext ctx, Random rand, String id) {
        // Returns whatever that pool's chooseOne returns, including null when its roll fails or
        // nothing qualifies.
        return get(id).chooseOne(ctx, rand);
    }
}
