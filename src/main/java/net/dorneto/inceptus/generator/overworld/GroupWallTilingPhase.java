/*
 * For each group in turn, walls off edge cells that face a different group not linked to it, then
 * resets the appearance of all ledge-kind blocks on the map. Groups the data marks as unused are
 * skipped entirely.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.block.Block;

public class GroupWallTilingPhase extends AbstractPostTerrainPhase {
    public GroupWallTilingPhase(Random random) {
        super(random);
    }

    @Override
    protected void runImpl() throws RetryException {
        for (int groupIndex = 0; groupIndex < data.groups.size(); groupIndex++) {
            Group group = data.groups.get(groupIndex);

            setRenderCoords(group.xyset);

            tileGroup(groupIndex, group);
        }
    }

    private void tileGroup(int groupIndex, Group group) {
        if (!data.isUsedGroup(groupIndex))
            return;
        for (Vec2I xy : group.edges) {
            boolean isLedge = false;
            // Blocks that are never passable already stop movement, so they are left as they are.
            if (!data.getBlock(xy.x, xy.y).isNeverPassable()) {
                for (Direction dir : Direction.CARDINALS) {
                    Vec2I adjXy = xy.add(dir.x, dir.y);
                    if (!group.xyset.contains(adjXy)) {
                        Integer adjGroupIndex = data.getGroupPosns().get(adjXy.x, adjXy.y);
                        // A wall is placed only when three things hold: the outside neighbour
                        // belongs to some group, that group is not linked to this one, and the
                        // neighbour is not a ledge, straight_ledge or doorframe block.
                        if (adjGroupIndex != null &&
                                !groupsLinked(groupIndex, adjGroupIndex) &&
                                !isLedge(data.getBlock(adjXy.x, adjXy.y)))
                            isLedge = true;
                    }
                }
            }
            if (isLedge) {
                placeDefaultWall(xy.x, xy.y);
            }
        }

        // Reset the appearance of every ledge block on the map.
        for (int x = 0; x < data.fullWidth; x++) {
            // This scan sits inside tileGroup, so it repeats over the whole map once for each used
            // group.
            for (int y = 0; y < data.fullHeight; y++) {
                if (isLedge(data.getBlock(x, y))) {
                    data.getBlock(x, y).setAppearanceIndex(0);
                }
            }
        }
    }

    private boolean isLedge(Block block) {
        return block.isKind("ledge") ||
                block.isKind("straight_ledge") ||
                block.isKind("doorframe");
    }
}
