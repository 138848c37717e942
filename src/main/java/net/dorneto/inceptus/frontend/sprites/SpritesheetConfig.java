/*
 * Wraps a sprite sheet's JSON settings and reads each value on every getter call, falling back to
 * a default when the key is absent. Cells default to 16x16 and every flag defaults to false.
 * Per-row data ("frames", "cycle") is keyed by the row number written as a string.
 */
package net.dorneto.inceptus.frontend.sprites;

import java.util.List;
import java.util.Map;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class SpritesheetConfig
{
    protected JSON json;
    
    /**
     * An empty object makes every getter return its default.
     */
    public SpritesheetConfig() {
        json = JSON.object();
    }
    
    public SpritesheetConfig(JSON json) {
        this.json = json;
    }
    
    public JSON getConfig() { return json; }
    
    public int getWidth() { return json.getInt("width",16); }
    public int getHeight() { return json.getInt("height",16); }
    public boolean isDirectional() { return json.getBoolean("directional",false); }
    public boolean isBeam() { return json.getBoolean("beam",false); }
    public boolean isSingleFrames() { return json.getBoolean("singleFrames",false); }

    /**
     * A row missing from "frames", or a missing "frames" object, counts as one frame.
     */
    public int framesForRow(int row) {
        if (json.has("frames")) {
            return json.get("frames").getInt(Integer.toString(row), 1);
        }
        return 1;
    }
    /**
     * The result is one past the highest integer key in "frames", and at least 1. Keys that do not
     * parse as integers are skipped. For example, keys "0", "3" and "idle" give 4 rows.
     */
    public int getRowCount() {
        int rows = 1;
        if (json.has("frames")) {
            for (Map.Entry<String,JSON> e : json.get("frames").iterateObject()) {
                try {
                    int rowNum = Integer.parseInt(e.getKey());
                    rows = Math.max(rowNum+1, rows);
                } catch (NumberFormatException ex) {}
            }
        }
        return rows;
    }
    
    public Vec2D drawOffset() { return json.get(JSONUtil.cVec2D, "drawOffset", new Vec2D(0,0)); }
    public Vec2I portraitPosition() { return json.get(JSONUtil.cVec2I, "portraitPosition", new Vec2I(0,0)); }
    /**
     * Unlike the getters above, this passes on optInt's result as a boxed Integer with no default.
     */
    public Integer optShadow() { return json.optInt("shadow"); }
    
    /**
     * Returns null when there is no "cycle" object; otherwise it returns optDouble's result for
     * the row's key.
     */
    public Double optCycle(int row) {
        if (json.has("cycle")) {
            JSON jsrow = json.get("cycle");
            return jsrow.optDouble(Integer.toString(row));
        }
        return null;
    }

    public List<Map<Integer,Integer>> optPalettes() {
        return json.optList(Pictures.PaletteSwap.cPalette, "palettes");
    }
}
