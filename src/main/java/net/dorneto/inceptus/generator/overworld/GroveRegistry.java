/*
 * Registers each .json asset under /tmx/groves/ by the name the regex captures and maps it to its
 * full path, so oak.json is stored as oak.
 */
package net.dorneto.inceptus.generator.overworld;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;

public class GroveRegistry extends AbstractRegistry<String, String> {
    @Override
    public void initialize(AssetLocator locator, AssetManager assetManager) {
        for (String name : locator.findAssets("^/tmx/groves/(.*)\\.json$"))
            put(name, "/tmx/groves/" + name + ".json");
    }
}
