/*
 * Answers doorway questions between overworld groups over a shared GenData: which key an edge
 * between two groups requires and whether a lock must be placed, which edge tiles of a group touch
 * walkable tiles of other groups, and where a door on a tile would lead. A candidate door pair is
 * checked against the map border, scene borders, ledge facing, impassable blocks, and tiles
 * already in data.illegalDoorPosns or near data.guessedDoorways. updateIllegalDoorPosns marks the
 * tiles around a chosen door so later checks reject doors crowding it.
 */
package net.dorneto.inceptus.generator.overworld;

import assets.Assets;

import java.util.Set;
import java.util.TreeSet;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2IMap;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.BiomeRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.Room;

public class DoorwayHelper {
    protected GenData data;

    public DoorwayHelper(GenData data) {
        this.data = data;
        assert data != null;
    }

    /**
     * Returns the key only when neither group's biome lists it among the items the player has, so
     * no lock is placed where a biome already grants the key.
     */
    public GameItem getLockNeeded(int g1, int g2) {
        GameItem k = getKeyNeeded(g1, g2);
        if (k == null) return null;
        BiomeRegistry biomes = Assets.getInstance()
                                     .getRegistry(BiomeRegistry.class);
        Biome b1 = biomes.get(data.getBiome(g1).getBiomeId());
        Biome b2 = biomes.get(data.getBiome(g2).getBiomeId());
        if (!(b1.getPlayerHas().contains(k.id()) ||
                b2.getPlayerHas().contains(k.id())))
            return k;
        else
            return null;
    }

    /**
     * The two groups must share a puzzle edge; an edge without a symbol needs no key, otherwise
     * the symbol value indexes data.levels.
     */
    public GameItem getKeyNeeded(int g1, int g2) {
        Room r1 = data.itemPuzzle.get(g1);
        assert r1 != null;
        Edge e = r1.getEdge(g2);
        assert e != null;
        if (!e.hasSymbol()) return null;
        int level = e.getSymbol().getValue();
        assert level >= 0 && level < data.levels.length;
        return data.levels[level].itemKey();
    }

    /**
     * Maps each walkable edge tile of g to the ids of other groups on its walkable cardinal
     * neighbours, kept ascending by the TreeSet. A tile with no such neighbour maps to an empty
     * set, and non-walkable edge tiles are left out.
     */
    public Vec2IMap<Set<Integer>> getOpenEdges(Group g) {
        Vec2IMap<Set<Integer>> edgeGroups =
                new Vec2IMap<Set<Integer>>();
        for (Vec2I c: g.edges) {
            if (!data.getBlock(c).isWalkable()) continue;
            Set<Integer> neighbors = new TreeSet<Integer>();
            for (Direction d: Direction.CARDINALS) {
                Vec2I cd = c.add(d);
                if (!data.inMapRange(cd)) continue;
                if (!data.getBlock(cd).isWalkable()) continue;
                Integer id = data.getGroupPosns().get(cd);
                // The null check comes first because id == g.id unboxes the Integer.
                if (id == null || id == g.id) continue;
                neighbors.add(id);
            }

            edgeGroups.put(c, neighbors);
        }
        return edgeGroups;
    }

    public Vec2I getDoorOtherSide(Vec2I c) {
        Vec2I r = getDoorOtherSide_inner(c);
        return r;
    }

    /**
     * Finds a one-to-one door: c must border exactly one tile of another group, exactly one valid
     * neighbour must lie in another group, and that neighbour must border exactly one foreign tile
     * itself.
     */
    private Vec2I getDoorOtherSide_inner(Vec2I c) {
        if (countNeighborGroups(c) != 1) return null;
        Integer id = data.getGroupPosns().get(c.x, c.y);
        Vec2I r = null;
        for (Direction d : Direction.CARDINALS) {
            Vec2I cd = c.add(d.x, d.y);
            if (!isValidDoorPos(c, cd)) continue;
            Integer adjId = data.getGroupPosns().get(cd.x, cd.y);
            if (adjId == null || adjId.equals(id)) continue;
            // A second candidate, or a candidate bordering more than one foreign tile, makes the
            // position ambiguous, so null is returned.
            if (r != null || countNeighborGroups(cd) != 1) return null;
            r = cd;
        }
        return r;
    }

    /**
     * Symmetric: the one-way and neighbouring-door checks each run in both directions.
     */
    protected boolean isValidDoorPos(Vec2I c1, Vec2I c2) {
        if (!(data.inMapRange(c1) && data.inMapRange(c2)))
            return false;
        return (!isMapEdge(c1) && !isMapEdge(c2)) &&
                !data.illegalDoorPosns.contains(c1) &&
                !data.illegalDoorPosns.contains(c2) &&
                !flushWithScreenEdge(c1, c2) &&
                validPositionOneWay(c1, c2) &&
                validPositionOneWay(c2, c1) &&
                !nextToOtherDoorway(c1, c2) &&
                !nextToOtherDoorway(c2, c1);
    }

    protected boolean isMapEdge(Vec2I c) {
       return c.x == 0 || c.x == data.fullWidth-1 ||
               c.y == 0 || c.y == data.fullHeight-1;
    }

    /**
     * Check if one end of a doorway is next to another doorway.
     *
     * @param c1 Position just inside from room edge
     * @param c2 Position just outside from room edge
     * @return true if the position should be rejected
     */
    protected boolean nextToOtherDoorway(Vec2I c1, Vec2I c2) {
        // Check tiles adjacent to doorway
        for (Direction d: Direction.CARDINALS) {
            Vec2I cd = c2.add(d);
            // c1 and c2 form the doorway itself, so they never count as a neighbouring door.
            if (cd.equals(c1) || cd.equals(c2)) continue;
            if (data.guessedDoorways.contains(cd))
                return true;
        }
        // Also check tiles "beyond" the doorway
        Vec2I cb = c2.add(c1.getDirectionTo(c2));
        // cb is one step past c2, away from c1. Example: c1 (4,4) and c2 (4,3) give cb (4,2), and
        // (3,2), (5,2) and (4,1) are tested while (4,3) is skipped as c2.
        for (Direction d: Direction.CARDINALS) {
            Vec2I cd = cb.add(d);
            if (cd.equals(c1) || cd.equals(c2)) continue;
            if (data.guessedDoorways.contains(cd))
                return true;
        }
        return false;
    }

    /**
     * Marks around both ends, covering the same tiles nextToOtherDoorway tests, so a later
     * isValidDoorPos rejects any pair touching them.
     */
    protected void updateIllegalDoorPosns(Vec2I c1, Vec2I c2) {
        updateIllegalDoorPosns_Inner(c1, c2);
        updateIllegalDoorPosns_Inner(c2, c1);
    }

    private void updateIllegalDoorPosns_Inner(Vec2I c1, Vec2I c2) {
        // Mark tiles adjacent to doorway
        for (Direction d: Direction.CARDINALS) {
            Vec2I cd = c2.add(d);
            if (cd.equals(c1) || cd.equals(c2)) continue;
            data.illegalDoorPosns.add(cd);
        }
        // Also mark tiles "beyond" the doorway
        Vec2I cb = c2.add(c1.getDirectionTo(c2));
        for (Direction d: Direction.CARDINALS) {
            Vec2I cd = cb.add(d);
            if (cd.equals(c1) || cd.equals(c2)) continue;
            data.illegalDoorPosns.add(cd);
        }
    }

    /**
     * A ledge tile passes only if the tile beyond it is in range and walkable and its index
     * matches the crossing axis: 7 or 2 for N/S moves, 4 or 5 for E/W moves. Any other block
     * passes unless it is never passable.
     */
    protected boolean validPositionOneWay(Vec2I c1, Vec2I c2) {
        Block block = data.getBlock(c2);
        if (block.isKind("ledge") || block.isKind("straight_ledge")) {
            // enter ledge only if it faces away from room
            Direction dir = c1.getDirectionTo(c2);
            Vec2I cd = c2.add(dir.x, dir.y);
            if (!data.inMapRange(cd) ||
                    !data.getBlock(cd).isWalkable())
                return false;
            int index = block.getIndex();
            if (dir == Direction.N || dir == Direction.S)
                return (index == 7 || index == 2);
            if (dir == Direction.E || dir == Direction.W)
                return (index == 4 || index == 5);
        }
        return !block.isNeverPassable();
    }

    protected Set<Vec2I> getNeighbors(Vec2I c) {
        return AbstractPostTerrainPhase.getNeighbors(data, c);
    }

    /**
     * Counts neighbour tiles, not distinct groups, so two tiles of the same foreign group give 2.
     * Ungrouped neighbours are ignored; if c itself has no group, every grouped neighbour counts.
     */
    protected int countNeighborGroups(Vec2I c) {
        Integer id = data.getGroupPosns().get(c);
        int count = 0;
        for (Vec2I cd : getNeighbors(c)) {
            Integer adjId = data.getGroupPosns().get(cd.x, cd.y);
            if (adjId != null && !adjId.equals(id))
                ++count;
        }
        return count;
    }

    /**
     * Rejects doors running along a scene border: a N/S crossing in a scene's first or last
     * column, or an E/W crossing in its first or last row. Example with sceneWidth 16: c1.x 31
     * gives remainder 15, so it is flush.
     */
    protected boolean flushWithScreenEdge(Vec2I c1, Vec2I c2) {
        Direction dir = c1.getDirectionTo(c2);
        if (dir == Direction.N || dir == Direction.S) {
            if (c1.x % data.sceneWidth == 0 ||
                c1.x % data.sceneWidth == data.sceneWidth-1)
                return true;
        }
        if (dir == Direction.E || dir == Direction.W) {
            if (c1.y % data.sceneHeight == 0 ||
                c1.y % data.sceneHeight == data.sceneHeight-1)
                return true;
        }
        return false;
    }
}
