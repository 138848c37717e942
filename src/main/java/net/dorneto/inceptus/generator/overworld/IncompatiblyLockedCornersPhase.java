/*
 * For every group that has a room in the item puzzle, finds edge cells open to two or more groups.
 * Such a cell is walled off when those groups need different locks to pass from this group.
 * DoorwayHelper supplies both the open edges and the locks.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2IMap;
import net.dorneto.inceptus.item.GameItem;

public class IncompatiblyLockedCornersPhase extends AbstractPostTerrainPhase {
    public IncompatiblyLockedCornersPhase(Random random) {
        super(random);
    }

    /**
     * True for the same reference or for equal ids. Two nulls count as equal, but one null does
     * not.
     */
    protected boolean keysEqual(GameItem a, GameItem b) {
        return a == b || (a != null && b != null && a.id().equals(b.id()));
    }

    @Override
    protected void runImpl() throws RetryException {
        DoorwayHelper dwh = new DoorwayHelper(data);

        for (Group group : data.groups) {
            if (data.itemPuzzle.get(group.id) == null)
                continue;

            setRenderCoords(group.xyset);

            Vec2IMap<Set<Integer>> connections = dwh.getOpenEdges(group);

            for (Vec2I edge : connections.keySet()) {
                Set<Integer> openGroups = connections.get(edge);
                if (openGroups.size() < 2) continue;
                boolean differentKeysFound = false;
                List<Integer> openGroupsList = new ArrayList<Integer>(openGroups);
                // The first open group's lock is the baseline, and remove(0) takes it out so the
                // loop compares only the rest, in the set's iteration order.
                GameItem requiredLock = dwh.getLockNeeded(group.id,
                        openGroupsList.remove(0));
                for (Integer neighborId : openGroupsList) {
                    GameItem neighborKey = dwh.getLockNeeded(group.id, neighborId);
                    if (!keysEqual(requiredLock, neighborKey)) {
                        differentKeysFound = true;
                        break;
                    }
                }
                if (differentKeysFound) {
                    placeDefaultWall(edge.x, edge.y);
                }
            }
        }
    }
}
