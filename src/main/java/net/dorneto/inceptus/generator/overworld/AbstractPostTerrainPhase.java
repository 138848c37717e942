/*
 * Shared base for overworld phases that work on the generation data tile by tile, adding
 * neighbour, group and key helpers plus a render bounding box. Subclasses call setRenderCoords to
 * choose the tiles of interest; it stores the set and recomputes minX, minY, maxX and maxY, which
 * the getters expose. The group helpers look up puzzle rooms and heights by group id, and
 * hasAllKeysAtLevel checks which items the earlier levels provide.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.metazelda.Room;

public abstract class AbstractPostTerrainPhase extends OverworldPhase {

    protected int minX, minY, maxX, maxY;
    protected Set<Vec2I> renderCoords;
    /**
     * Wall value handed to data.placeDefaultWall by placeDefaultWall; subclasses may change it
     * before placing walls.
     */
    protected int defaultWaterWall = 132;

    public AbstractPostTerrainPhase(Random r) {
        super(r);
    }

    protected void placeDefaultWall(int x, int y) {
        data.placeDefaultWall(x, y, defaultWaterWall);
    }

    protected Set<Vec2I> getNeighbors(Vec2I coord) {
        return getNeighbors(data, coord);
    }

    /**
     * Returns the up to four cardinal neighbours of coord that lie inside the map, so a map corner
     * yields two and a border tile three. It is static so DoorwayHelper can reuse it without a
     * phase instance.
     */
    protected static Set<Vec2I> getNeighbors(GenData data, Vec2I coord) {
        Set<Vec2I> result = new Vec2ISet();
        for (Direction d : Direction.CARDINALS) {
            Vec2I other = coord.add(d.x, d.y);
            if (data.inMapRange(other)) {
                result.add(other);
            }
        }
        return result;
    }

    /**
     * False when either id has no puzzle room, so a group absent from the puzzle never counts as
     * linked.
     */
    protected boolean groupsLinked(int a, int b) {
        Room ra = data.itemPuzzle.get(a);
        Room rb = data.itemPuzzle.get(b);
        if (ra == null || rb == null)
            return false;
        return data.itemPuzzle.roomsAreLinked(ra, rb);
    }

    protected boolean sameHeight(int a, int b) {
        return data.getGroupHeight(a) == data.getGroupHeight(b);
    }

    /**
     * Only levels 0 to level-1 are scanned, and the loop also stops at the end of data.levels.
     * Example: keys [A, B] with A on level 0 and B on level 1 give true for level 2 and false for
     * level 1. An empty key list always yields true, duplicate keys collapse in the set, and null
     * item slots are skipped.
     */
    protected boolean hasAllKeysAtLevel(List<String> keys, int level) {
        Set<String> remaining = new LinkedHashSet<String>(keys);
        for (int il=0; il<level && il<data.levels.length; ++il) {
            for (GameItem item : data.levels[il].items) {
                if (item == null) continue;
                remaining.remove(item.id());
            }
        }
        return remaining.isEmpty();
    }

    @Override
    public void render(Graphics2D g) {
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public Set<Vec2I> getRenderCoords() {
        return renderCoords;
    }
    /**
     * With null or empty coords the sentinels survive the loop and are reset to 0 below, giving a
     * 0..0 box. Example: {(3,5), (7,2)} gives minX 3, maxX 7, minY 2, maxY 5.
     */
    public void setRenderCoords(Set<Vec2I> coords) {
        renderCoords = coords;
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = Integer.MIN_VALUE;
        if (coords != null) {
            for (Vec2I c : coords) {
                if (c.x < minX) minX = c.x;
                if (c.x > maxX) maxX = c.x;
                if (c.y < minY) minY = c.y;
                if (c.y > maxY) maxY = c.y;
            }
        }
        if (minY == Integer.MAX_VALUE) minY = 0;
        if (minX == Integer.MAX_VALUE) minX = 0;
        if (maxY == Integer.MIN_VALUE) maxY = 0;
        if (maxX == Integer.MIN_VALUE) maxX = 0;
    }
}
