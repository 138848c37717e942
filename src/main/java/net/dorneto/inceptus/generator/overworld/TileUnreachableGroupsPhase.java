/*
 * Walls off every group that has no item puzzle entry. Walkable cells and cells with block index
 * 132 become the default wall; scripted blocks are left alone. The constructor sets the inherited
 * defaultWaterWall to 128.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.gameutil.Vec2I;

public class TileUnreachableGroupsPhase extends AbstractPostTerrainPhase {

    public TileUnreachableGroupsPhase(Random r) {
        super(r);
        defaultWaterWall = 128;
    }

    @Override
    protected void runImpl() throws RetryException {
        for (int i = 0; i < data.groups.size(); ++i) {
            // Puzzle entries are matched to groups by list index, which equals the group id.
            if (data.itemPuzzle.get(i) != null) continue;
            Group g = data.groups.get(i);
            setRenderCoords(g.xyset);
            for (Vec2I p : g.xyset) {
                if (data.getBlock(p).isScripted()) continue;
                if (data.getBlock(p).isWalkable() ||
                    data.getBlock(p).getIndex() == 132) {
                    placeDefaultWall(p.x, p.y);
                }
            }
        }
    }
}
