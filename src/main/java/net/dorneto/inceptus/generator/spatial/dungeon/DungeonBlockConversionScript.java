/*
 * Converts spatial block kinds back into game Blocks for dungeon scenes, choosing block indices
 * from a cell's position on the scene border. It reads the scene through DungeonBlockMapping, so
 * the mapping passed in must be of that type. Default walls get a position-based index. Other
 * kinds go through the config's spatialToBlockId table. A null return lets the mapping try its
 * other scripts.
 */
package net.dorneto.inceptus.generator.spatial.dungeon;

import assets.Assets;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockRegistry;

public class DungeonBlockConversionScript
        implements SpatialBlockMapping.IBlockConversionScript {
    private Scene getScene(SpatialBlockMapping mapping) {
        return ((DungeonBlockMapping)mapping).getScene(); }

    private int getWallIndex(SpatialBlockMapping mapping, Vec2I pos) {
        int x = pos.x, y = pos.y;
        Scene scene = getScene(mapping);
        // The corners are tested before the plain edges, so (0,0) returns 9 rather than the x == 0
        // result. Cells not on the border return 36.
        if (x == 0 && y == 0) {
            return 9;
        } else if (x == 0 && y == scene.getHeight() - 1) {
            return 11;
        } else if (x == scene.getWidth() - 1 && y == 0) {
            return 10;
        } else if (x == scene.getWidth() - 1 &&
                   y == scene.getHeight() - 1) {
            return 12;
        } else if (x == 0) {
            return 5;
        } else if (x == scene.getWidth() - 1) {
            return 4;
        } else if (y == 0) {
            return 7;
        } else if (y == scene.getHeight() - 1) {
            return 2;
        }
        return 36;
    }

    private int getDirectionalOffset(SpatialBlockMapping mapping, Vec2I pos) {
        int x = pos.x, y = pos.y;
        Scene scene = getScene(mapping);
        // The x tests come first, so a corner takes its column's value: (0,0) gives 2 and
        // (width-1,0) gives 1. Cells not on the border give 4.
        if (x == 0) {
            return 2;
        } else if (x == scene.getWidth() - 1) {
            return 1;
        } else if (y == 0) {
            return 3;
        } else if (y == scene.getHeight() - 1) {
            return 0;
        } else {
            return 4;
        }
    }

    public Block fromSpatial(SpatialBlockMapping mapping, String blockId,
            Vec2I pos, SpatialBlockMapping.SpatialBlockKind blkind) {
        // This compares by identity, so only the mapping's own DEFAULT_WALL instance takes this
        // branch.
        if (blkind == mapping.DEFAULT_WALL) {
            return new Block(blockId, getWallIndex(mapping, pos));
        } else {
            BlockRegistry blocks = Assets.getInstance().getRegistry(BlockRegistry.class);
            String spatialId = mapping.getConfig().get("spatialToBlockId").optString(blkind.id());
            if (spatialId == null)
                return null;
            // An id ending in "+dir?" has the suffix removed, and the directional offset is added
            // to the registered block's index. An entry "X+dir?" at x == 0 gives X's index plus 2.
            if (spatialId.endsWith("+dir?")) {
                spatialId = spatialId.substring(0, spatialId.length() - "+dir?".length());
                int index = getDirectionalOffset(mapping, pos);
                return new Block(blockId, blocks.get(spatialId).getIndex() + index);
            }
        }
        return null;
    }

    /**
     * Always null, so the mapping's toSpatial falls through to later scripts or to a black box.
     */
    public SpatialBlockMapping.SpatialBlockKind toSpatial(SpatialBlockMapping mapping,
            Block block) { return null; }

}
