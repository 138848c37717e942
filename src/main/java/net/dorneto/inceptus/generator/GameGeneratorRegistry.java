/*
 * Registry of generator factories read from game_generators.json: each entry under "generators"
 * becomes a factory under its key. The top-level "default" names the entry that the alias
 * "default" maps to.
 */
package net.dorneto.inceptus.generator;

import java.util.Map;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

public class GameGeneratorRegistry extends AbstractRegistry<String,GameGeneratorFactory> {
    private String defaultGenerator;

    @Override
    public GameGeneratorFactory get(String name) {
        // Names are lowercased before lookup, so "Default" also finds the default entry and only
        // lowercase keys can match.
        name = name.toLowerCase();
        if (name.equals("default"))
            name = defaultGenerator;
        return super.get(name);
    }

    @Override
    public void initialize(AssetLocator assets, AssetManager manager) {
        JSON json = manager.getLoader(JSONLoader.class)
                .get("/generation/game_generators.json");
        this.defaultGenerator = json.getString("default");
        for (Map.Entry<String,JSON> e : json.get("generators").iterateObject()) {
            JSON gen_json = e.getValue().put("id", new JSON(e.getKey()));
            GameGeneratorFactory gen_fac = new GameGeneratorFactory(gen_json);
            put(e.getKey(), gen_fac);
        }
    }
}
