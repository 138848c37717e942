/*
 * Holds one tilesheet's settings read from JSON: the sprite image path, an optional base image
 * path, an optional coloring method, and a map from block id to a selection of TileVariant
 * options.
 */
package net.dorneto.inceptus.frontend.tiles;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.dorneto.gameutil.Selection;
import net.dorneto.inceptus.frontend.view.ColoringMethod;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class TilesheetConfig {

    private String imagePath;
    private String baseImagePath;
    private ColoringMethod coloringMethod;
    private Map<String,Selection<TileVariant>> tileVariants;

	public TilesheetConfig(JSON json) {
        imagePath = json.getString("image");
        // base may be absent, and then Tilesheet uses the sprite image alone. coloringMethod stays
        // null when its key is missing.
        baseImagePath = json.optString("base");
        if (json.has("coloringMethod"))
            coloringMethod = new ColoringMethod(json.get("coloringMethod"));
        tileVariants = json.getMap(JSONUtil.cSelection(TileVariant.cTileVariant),
                "tileVariants", new HashMap<String,Selection<TileVariant>>());
        // Adds a null option to every selection. Tilesheet.draw treats a null pick as "draw the
        // plain tile", so variants can fall back to the sheet's own tile.
        for (Selection<TileVariant> sel : tileVariants.values()) {
            sel.add(1, null);
        }
	}

    public String imagePath() {
        return imagePath;
    }

    public String baseImagePath() {
        return baseImagePath;
    }

    public ColoringMethod coloringMethod() {
        return coloringMethod;
    }

    /**
     * Callers get a read-only view of the map.
     */
    public Map<String,Selection<TileVariant>> tileVariants() {
        return Collections.unmodifiableMap(tileVariants);
    }
}
