/*
 * Walks every map cell and resets each overwritable floor block to its biome's floor tile and
 * appearance index. Before each cell is handled, setRenderCoords receives the cell set of the
 * group containing it, or null when the cell is in no group.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.mapgen.OverworldMapGenerator;
import net.dorneto.inceptus.model.block.Block;

public class FloorTilingPhase extends AbstractPostTerrainPhase
{
    public static final int GRASS_HEIGHT = 2;
    public static final int BEACH_HEIGHT = 1;
    public static final int WATER_HEIGHT = 0;
    public static final int BEACH_TILE   = 0;

    public FloorTilingPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() {
        for (int x = 0; x < data.fullWidth; x++) {
            for (int y = 0; y < data.fullHeight; y++) {
                Integer groupId = data.getGroupPosns().get(x,y);
                if (groupId != null)
                    setRenderCoords(data.groups.get(groupId).xyset);
                else setRenderCoords(null);
                Vec2I p = new Vec2I(x,y);
                Biome biome = data.getBiome(p);
                Block b = data.getBlock(x, y);
                // Only floor blocks whose properties allow overwriting are changed; everything
                // else keeps its tile.
                if (b.isFloor() && b.getProperties().isOverwritable())
                    setFloor(b, r, biome);
            }
        }
    }

    /**
     * Sets the appearance from the biome's index first, then resets the block to that biome's
     * floor tile; it is static, so any code that has a block and a biome can call it.
     */
    public static void setFloor(Block b, Random r, Biome biome) {
        b.setAppearanceIndex(OverworldMapGenerator.getBiomeIndex(biome));
        b.reset(biome.getFloorTile());
    }
}
