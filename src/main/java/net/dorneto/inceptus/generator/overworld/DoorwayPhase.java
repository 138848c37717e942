/*
 * For each group in turn, carves one doorway to every neighbouring group: a neighbour comes from
 * the item puzzle room's edges when a puzzle exists, otherwise from the group's adjacency.
 * Candidate cells are the group's edge cells whose other side lies in that neighbour. A door the
 * neighbour already carved toward this group is reused. Otherwise candidates are ranked by how
 * much walkable space opens behind them on both sides. Each carved door is recorded in shared sets
 * on data: guessed doorways, joinable group pairs, illegal door positions and, in tile mode,
 * doorways, along with rewritten cliff blocks.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.json.JSON;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.util.IntMap;

public class DoorwayPhase extends AbstractPostTerrainPhase
{
    /**
     * When tile is false, blocks are left untouched and only the guessed doorways, joinable pairs
     * and illegal positions are updated.
     */
    public DoorwayPhase(Random r, boolean tile) {
        super(r);
        this.tile = tile;
    }

    public static final boolean DEBUG_ICE = false;
    protected boolean tile;
    /**
     * Replaced at the start of each carveDoorways call and read by doorPreference while sorting;
     * carveDoorway builds its own helper instead.
     */
    protected DoorwayHelper doorwayHelper;

    @Override
    protected void runImpl() throws RetryException {
        // Each set is created only when missing, so entries added by an earlier run on the same
        // data are kept and reused.
        if (data.guessedDoorways == null)
            data.guessedDoorways = new Vec2ISet();

        if (data.doorways == null)
            data.doorways = new Vec2ISet();

        if (data.illegalDoorPosns == null)
            data.illegalDoorPosns = new Vec2ISet();

        if (data.joinableGroups == null)
            data.joinableGroups = new LinkedHashSet<Pair<Integer,Integer>>();

        // The loop index is passed on as this group's id, both for the puzzle room lookup and in
        // joinable pairs.
        for (int i=0; i<data.groups.size(); i++) {
            Group g = data.groups.get(i);

            setRenderCoords(g.xyset);
            carveDoorways(i,g);
        }
    }

    protected void carveDoorways(int i, final Group g) {
        doorwayHelper = new DoorwayHelper(data);

        // for each door option to each neighbour, carveDoorway
        Set<Integer> neighbourIds = new TreeSet<Integer>();
        // With a puzzle, a group that has no room gets no doorways at all, and only rooms linked
        // by an edge count as neighbours.
        if (data.itemPuzzle != null) {
            Room room = data.itemPuzzle.get(i);
            if (room == null) return;
            for (Edge edge : room.getEdges()) {
                neighbourIds.add(edge.getTargetRoomId());
            }
        }
        else {
            for (Group neighbour : g.neighbors) {
                assert neighbour.id != -1;
                neighbourIds.add(neighbour.id);
            }
        }

        // Maps each neighbour id to the edge cells of this group whose other side falls inside
        // that neighbour.
        final IntMap<Set<Vec2I>> doorOptions = new IntMap<Set<Vec2I>>();
        for (Vec2I edge : g.edges) {
            Vec2I other = doorwayHelper.getDoorOtherSide(edge);
            if (other != null) {
                Integer otherGroupId = data.getGroupPosns().get(other);
                assert otherGroupId != null;

                if (neighbourIds.contains(otherGroupId)) {
                    if (!doorOptions.containsKey(otherGroupId))
                        doorOptions.put(otherGroupId, new Vec2ISet());
                    doorOptions.get(otherGroupId).add(edge);
                }
            }
        }

        if (tile) {
            // Flags any neighbour that has no candidate cell at all.
            softAssert(doorOptions.keySet().equals(neighbourIds));
        }
        List<Integer> sortedIds = new ArrayList<Integer>(doorOptions.keySet());
        // Ascending by candidate count, so the neighbour with the fewest options is served first,
        // before doors carved for others update the illegal positions.
        Collections.sort(sortedIds, new Comparator<Integer>() {
            public int compare(Integer lhs, Integer rhs) {
                return doorOptions.get(lhs).size() - doorOptions.get(rhs).size();
            }
        });

        for (int otherGroupId : sortedIds) {
            Set<Vec2I> options = doorOptions.get(otherGroupId);
            Set<Vec2I> guessed = CollectionUtil.intersectionVec2I(data.guessedDoorways, options);

            // A hit means the neighbour already carved a door whose two cells were both recorded
            // in guessedDoorways, so that same door is reused here rather than a second one being
            // made.
            if (guessed.size() != 0) {
                assert guessed.size() == 1;
                for (Vec2I door : guessed) {
                    boolean ok = carveDoorway(i,g,otherGroupId,door);
                    assert ok;
                }
            }
            else {
                boolean connected = false;
                List<Vec2I> shuffledDoors = new ArrayList<Vec2I>(doorOptions.get(otherGroupId));
                // Collections.sort is stable, so shuffling first breaks ties between equally
                // preferred doors at random, using r.
                Collections.shuffle(shuffledDoors, r);
                Collections.sort(shuffledDoors, new Comparator<Vec2I>() {
                    @Override
                    public int compare(Vec2I lhs, Vec2I rhs) {
                        // Reversed so the highest preference comes first.
                        return Integer.compare(doorPreference(g,rhs), doorPreference(g,lhs));
                    }
                });
                // carveDoorway fails only when the cell has no other side, so normally the
                // top-ranked door is carved.
                for (Vec2I door : shuffledDoors) {
                    if (carveDoorway(i, g, otherGroupId, door)) {
                        connected = true;
                        break;
                    }
                }
                if (tile)
                    softAssert(connected);
            }
        }
    }

    protected int doorPreference(Group g, Vec2I door) {
        Vec2I other = doorwayHelper.getDoorOtherSide(door);
        // Doors with no other side sort last.
        if (other == null) return Integer.MIN_VALUE;
        Group gOther = data.groups.get(data.getGroupPosns().get(other));
        // prefer doors that lead into large sections of walkable space on both sides
        return doorPreferenceOneSide(g, door, other)
             + doorPreferenceOneSide(gOther, other, door);
    }

    /**
     * Walks up to 3 cells from the door, moving away from the other side, while the cell is in the
     * group, walkable and not an edge. Each step earns 3, plus 1 for each side cell that is not an
     * edge. Three clear steps with open sides give 3*3+6 = 15, and a blocked first step gives 0.
     */
    protected int doorPreferenceOneSide(Group g, Vec2I door, Vec2I other) {
        if (other == null) return -1;

        Direction d = other.getDirectionTo(door);
        int score = 0;
        Vec2I p = door;
        int i;
        for (i=0; i<3; i++) {
            p = p.add(d);
            if (!g.xyset.contains(p) || !data.getBlock(p).isWalkable()
                || g.edges.contains(p)) break;

            if (!g.edges.contains(p.add(d.nextClockwise())))
                score += 1;
            if (!g.edges.contains(p.add(d.nextAnticlockwise())))
                score += 1;
        }
        // i is the number of steps completed before the walk stopped.
        return 3*i + score;
    }

    protected void checkDoorNotLeadingIntoWall(Vec2I p) {
        Block b = data.getBlock(p.x, p.y);
        Direction[] dd;
        // 14 and 47 are the indices carveDoorway writes into horizontal cliff cells, so their open
        // directions are N and S. 15 and 63 come from vertical cliff cells and open W and E.
        if (b.getIndex() == 14 || b.getIndex() == 47) {
            dd = new Direction[] {Direction.N, Direction.S};
        }
        else if (b.getIndex() == 15 || b.getIndex() == 63) {
            dd = new Direction[] {Direction.W, Direction.E};
        }
        else return;

        for (Direction d : dd) {
            Vec2I q = p.add(d.x, d.y);
            assert data.inMapRange(q);
            softAssert(data.getBlock(q.x, q.y).isWalkable());
        }
    }

    protected boolean carveDoorway(int i, Group g, int otherGroupId, Vec2I p) {
        DoorwayHelper h = new DoorwayHelper(data);
        Block b = data.getBlock(p.x, p.y);
        Vec2I other = h.getDoorOtherSide(p);
        if (other == null) return false;

        // Reads cliffs.frameStairs from the config, defaulting to false; when it is true, the
        // cliff cells on either side of the door are rewritten too.
        boolean generateCliffMode =
            data.config
                .get("cliffs", JSON.object())
                .getBoolean("frameStairs", false);

        if (tile) {
            if (b.getIndex() == 4 || b.getIndex() == 5) {
                // vertical cliff
                Block above = data.getBlock(p.x, p.y-1);
                Block below = data.getBlock(p.x, p.y+1);
                if (generateCliffMode) {
                    if (above.getIndex() == 5) above.reset(90);
                    if (above.getIndex() == 4) above.reset(88);
                }
                if (b.getIndex() == 4) b.reset(15);
                if (b.getIndex() == 5) b.reset(63);
                if (generateCliffMode) {
                    if (below.getIndex() == 5) below.reset(91);
                    if (below.getIndex() == 4) below.reset(89);
                }
            }
            // This test runs after a vertical-cliff cell may already have been reset to 15 or 63,
            // so a cell is converted by at most one of the two branches.
            if (b.getIndex() == 7 || b.getIndex() == 2) {
                // horizontal cliff
                Block left = data.getBlock(p.x-1, p.y);
                Block right = data.getBlock(p.x+1, p.y);
                if (generateCliffMode) {
                    if (left.getIndex() == 2) left.reset(87);
                    if (left.getIndex() == 7) left.reset(93);
                }
                if (b.getIndex() == 7) b.reset(14);
                if (b.getIndex() == 2) b.reset(47);
                if (generateCliffMode) {
                    if (right.getIndex() == 2) right.reset(86);
                    if (right.getIndex() == 7) right.reset(92);
                }
            }
            assert !b.isNeverPassable();

            checkDoorNotLeadingIntoWall(p);
            if (!data.guessedDoorways.contains(other)) {
            }
        }

        // Both cells are recorded so that, when the neighbour group is processed, intersecting its
        // options with guessedDoorways finds this door.
        data.guessedDoorways.add(p);
        data.guessedDoorways.add(other);

        // Added in both orders so a lookup succeeds whichever group is named first; the
        // LinkedHashSet drops repeats when the neighbour reuses the door.
        data.joinableGroups.add(new Pair<Integer,Integer>(i, otherGroupId));
        data.joinableGroups.add(new Pair<Integer,Integer>(otherGroupId, i));

        h.updateIllegalDoorPosns(p, other);

        if (tile) {
            // Only tile mode marks the cells as real doorways.
            data.doorways.add(p);
            data.doorways.add(other);
        }
        return true;
    }
}
