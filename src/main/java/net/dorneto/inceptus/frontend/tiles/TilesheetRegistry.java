/*
 * Builds every tilesheet during initialize. Each sheet is registered under its id, and a
 * GlitchedTilesheet wrapping the same sheet is registered under "glitched:" plus the id.
 * defaultSheet is set only in initialize, so the default getters depend on it having run.
 */
package net.dorneto.inceptus.frontend.tiles;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.json.JSON;

public class TilesheetRegistry extends AbstractRegistry<String, Tilesheet>{

    private String defaultSheet;
    private Map<String,BufferedImage> sheetImages =
        new HashMap<String,BufferedImage>();

    public Tilesheet getDefaultGlitched() {
        return getGlitched(defaultSheet);
    }

    public Tilesheet getGlitched(String sheet) {
        return get("glitched:"+sheet);
    }

    public Tilesheet getDefault() {
        return get(defaultSheet);
    }

    private void preloadImage(AssetManager assets, String path) {
        ImageLoader il = assets.getLoader(ImageLoader.class);
        sheetImages.put(path, il.get(path));
    }

    @Override
    public void initialize(AssetLocator locator, AssetManager assets) {
        JSONLoader jsonl = assets.getLoader(JSONLoader.class);
        // tilesheets.json supplies the default sheet id. The scan below also matches it, but it is
        // skipped there when it has no "id".
        JSON dat = jsonl.get("/tiles/tilesheets.json");
        defaultSheet = dat.getString("default");
        // Every JSON file under /tiles/ is a candidate, and files without an "id" are ignored.
        for (String tilesheetPath : locator.findAssets("(/tiles/.*\\.json)")) {
            dat = jsonl.get(tilesheetPath);
            String id = dat.optString("id");
            if (id == null) continue;
            TilesheetConfig config = new TilesheetConfig(dat);
            // Images are loaded through the image loader before the Tilesheet is built, and its
            // constructor then asks the same loader for the image size.
            preloadImage(assets, config.imagePath());
            if (config.baseImagePath() != null)
                preloadImage(assets, config.baseImagePath());
            Tilesheet sheet = new Tilesheet(config);
            put(id, sheet);
            GlitchedTilesheet gsheet = new GlitchedTilesheet(sheet);
            put("glitched:" + id, gsheet);
        }
    }

}
