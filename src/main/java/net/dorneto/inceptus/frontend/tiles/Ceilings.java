/*
 * Chooses the ceiling tile for a map cell from its eight neighbours. Each neighbour is coded HIGH
 * if it is tile 175 and LOW otherwise, and the box is matched against a fixed list of tiling
 * rules. A matched corner may then be swapped for a doorframe variant when a nearby cell counts as
 * a doorway. Blocks are read through a MapView; the second constructor builds one from a map and
 * scene.
 */
package net.dorneto.inceptus.frontend.tiles;

import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.inceptus.frontend.world.MapView;
import net.dorneto.inceptus.generator.util.LedgeMatching;
import net.dorneto.inceptus.generator.util.LedgeMatching.EightBox;
import net.dorneto.inceptus.generator.util.LedgeMatching.TilingRule;
import net.dorneto.inceptus.generator.util.LedgeMatching.Value;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockProperties;

public class Ceilings
{
    private MapView mapView;

    public Ceilings(MapView mapView) {
        this.mapView = mapView;
    }    
    
    public Ceilings(GameMap map, Scene currentScene) {
        this(new MapView(map, currentScene));
    }
    
    private int getTile(int dx, int dy) {
        return mapView.getBlock(dx, dy).getIndex();
    }
    
    /**
     * dx and dy run from -1 to 1 and skip the centre, so exactly eight neighbours are coded and
     * the cell itself is not.
     */
    private EightBox getNeighborCode(int x, int y,
        UnaryFunction<LedgeMatching.Value,Integer> mapTileCode)
    {
        EightBox box = new EightBox();
        for (int dx = -1; dx < 2; ++dx) {
            for (int dy = -1; dy < 2; ++dy) {
                if (dx == 0 && dy == 0) continue;
                
                int tile = getTile(x+dx,y+dy);
                box.set(dx, dy, mapTileCode.run(tile));
            }
        }
        return box;
    }
    
    /**
     * Only tile 175 counts as HIGH.
     */
    private static final UnaryFunction<Value,Integer> genericCeilingEncoder =
        new UnaryFunction<Value,Integer>() {
        @Override
        public Value run(Integer tile) {
            return tile == 175 ? Value.HIGH : Value.LOW;
        }
    };
    
    /**
     * __ marks a position in a rule box that may hold any value.
     */
    private static Value __ = Value.__, LOW = Value.LOW, HIGH = Value.HIGH;
    
    /**
     * Each box is laid out as it appears: top row, then left and right, then bottom row. Normal
     * corners leave the diagonals free and need one side LOW. U-turns need all four sides HIGH and
     * one diagonal LOW. Flat corners need two adjacent sides LOW.
     */
    private static final TilingRule[] CEILING_RULES = new TilingRule[] {
        // normal corners
        new TilingRule(256, new EightBox(
            __,LOW,__,
            HIGH,  HIGH,
            __,HIGH,__)),
        new TilingRule(257, new EightBox(
            __,HIGH,__,
            HIGH,  LOW,
            __,HIGH,__)),
        new TilingRule(258, new EightBox(
            __,HIGH,__,
            HIGH,  HIGH,
            __,LOW,__)),
        new TilingRule(259, new EightBox(
            __,HIGH,__,
            LOW,  HIGH,
            __,HIGH,__)),
        
        // U-turns
        new TilingRule(272, new EightBox(
            __,HIGH,LOW,
            HIGH,  HIGH,
            __,HIGH,__)),
        new TilingRule(273, new EightBox(
            __,HIGH,__,
            HIGH,  HIGH,
            __,HIGH,LOW)),
        new TilingRule(274, new EightBox(
            __,HIGH,__,
            HIGH,  HIGH,
            LOW,HIGH,__)),
        new TilingRule(275, new EightBox(
            LOW,HIGH,__,
            HIGH,  HIGH,
            __,HIGH,__)),
        
        // flat corners
        new TilingRule(276, new EightBox(
            __,LOW,__,
            HIGH,  LOW,
            __,HIGH,__)),
        new TilingRule(277, new EightBox(
            __,HIGH,__,
            HIGH,  LOW,
            __,LOW,__)),
        new TilingRule(278, new EightBox(
            __,HIGH,__,
            LOW,  HIGH,
            __,LOW,__)),
        new TilingRule(279, new EightBox(
            __,LOW,__,
            LOW,  HIGH,
            __,HIGH,__))
    };
    
    /**
     * When no rule matches, the result is plain ceiling 175. For example, a cell with 175 on all
     * eight sides codes as all HIGH, and every rule needs at least one LOW.
     */
    public int getCeilingTile(int x, int y) {
        EightBox box = getNeighborCode(x, y, genericCeilingEncoder);
        
        TilingRule rule = LedgeMatching.matchRule(CEILING_RULES, box);
        if (rule == null) return 175;
        
        return getDoorframeTile(x, y, rule.tile);
    }
    
    /**
     * A doorway is any tile other than 175 whose default kind can be passed, and whose kind range
     * does not start at 0x10 or 0x15.
     */
    private boolean isDoorway(int x, int y) {
        int tile = getTile(x, y);
        return tile != 175 && !BlockProperties.defaultKind(tile).isNeverPassable() &&
            (Block.getKindRangeMin(tile) != 0x10) &&
            (Block.getKindRangeMin(tile) != 0x15);
    }
    
    /**
     * Only the four normal corners get doorframes. For each one, the cell beyond its LOW side is
     * checked first, then the two diagonals on that side, and the first doorway found picks the
     * variant. For example, tile 256 gives 268 for a doorway at (x, y-1) and 261 for one at (x-1,
     * y-1). All other tiles pass through unchanged.
     */
    private int getDoorframeTile(int x, int y, int tile) {
        if (tile == 256) {
            if (isDoorway(x, y-1))
                return 268;
            else if (isDoorway(x-1, y-1))
                return 261;
            else if (isDoorway(x+1, y-1))
                return 260;
        } else if (tile == 257) {
            if (isDoorway(x+1, y))
                return 269;
            else if (isDoorway(x+1, y-1))
                return 263;
            else if (isDoorway(x+1, y+1))
                return 262;
        } else if (tile == 258) {
            if (isDoorway(x, y+1))
                return 270;
            else if (isDoorway(x-1, y+1))
                return 264;
            else if (isDoorway(x+1, y+1))
                return 265;
        } else if (tile == 259) {
            if (isDoorway(x-1, y))
                return 271;
            else if (isDoorway(x-1, y-1))
                return 266;
            else if (isDoorway(x-1, y+1))
                return 267;
        }
        return tile;
    }
}
