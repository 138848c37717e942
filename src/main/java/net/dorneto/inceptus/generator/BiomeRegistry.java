/*
 * Fills the biome registry at startup: every JSON file directly under /generation/biomes becomes a
 * Biome keyed by the file's base name, loaded through the JSON loader with the id-to-path mapping
 * as its base resolver.
 */
package net.dorneto.inceptus.generator;

import assets.Logging;

import java.util.Collection;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.json.JSON;

public class BiomeRegistry extends AbstractRegistry<String, Biome> {
    /**
     * Maps an id to its file, e.g. "desert" to "/generation/biomes/desert.json".
     */
    private static final UnaryFunction<String,String> pathResolver = new UnaryFunction<String,String>() {
        @Override public String run(String id)
        { return "/generation/biomes/"+id+".json"; }
    };
    @Override
    public void initialize(AssetLocator assets, AssetManager manager) {
        JSONLoader loader = manager.getLoader(JSONLoader.class);
        // The capture group excludes '/', so files in subfolders are not matched.
        Collection<String> biomeNames = assets.findAssets("/generation/biomes/([^/]+)\\.json");
        for (String biomeName : biomeNames) {
            Logging.log("BiomeRegistry","found biome %s",biomeName);
            JSON json = loader.getWithBase(pathResolver.run(biomeName),pathResolver);
            Biome biome = new Biome(biomeName,json);
            put(biomeName,biome);
        }
    }
}
