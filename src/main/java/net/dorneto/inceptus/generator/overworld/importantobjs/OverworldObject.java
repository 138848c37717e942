/*
 * Chooses a region of the overworld for one important object and records what it places there.
 * chooseArea narrows the groups by key level. It keeps those whose room exists, holds no item and
 * passes isApplicableTo, picks one through chooseFrom and tags its room with this object's id.
 * Subclasses steer this by overriding requiredKeyLevel, getKeyFilteredGroups, isApplicableTo and
 * chooseFrom. placeTiles then copies the world position of each mob in the covered scenes into
 * GenData.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.generator.overworld.OverworldPhase;
import net.dorneto.inceptus.generator.tmx.IMapSection;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;

public abstract class OverworldObject extends ImportantObject {

    public OverworldObject(String name, String mapFilename, String... auxRegions) {
        super(name, mapFilename, auxRegions);
    }

    public OverworldObject(String name, IMapSection section) {
        super(name, section);
    }

    /**
     * Takes every key-level list from index requiredKeyLevel minus lowestDungeon upward, e.g.
     * level 1 with lowestDungeon 0 takes lists 1, 2 and on; a negative index is clamped to 0, so
     * all lists are taken.
     */
    protected List<Group> getKeyFilteredGroupsAtLeast(GenData data) {
        int required = requiredKeyLevel(data) - data.params.blueprint.getInt("lowestDungeon");
        List<Group> ret = new ArrayList<Group>();
        for (int i=Math.max(0, required);i<data.keyLevelGroups.size();i++)
            ret.addAll(data.keyLevelGroups.get(i));

        return ret;
    }

    /**
     * Throws RetryException after logging, so the caller never gets a result back from here.
     */
    protected void inapplicable() {
        System.out.println("Could not apply " + this.toString() + " to any group");
        throw new OverworldPhase.RetryException("Could not apply " + this.toString() + " to any group");
    }

    public Group chooseArea(GenData data, Random rnd) throws OverworldPhase.RetryException {
        List<Group> candidates = getKeyFilteredGroups(data);
        List<Group> candidates2 = new ArrayList<Group>();
        for (Group g: candidates) {
            Room r = data.getRoom(g);
            if (r == null) continue;
            if (r.getItem() != null) continue;
            if (isApplicableTo(data, g))
                candidates2.add(g);
        }
        if (candidates2.size() == 0) {
            inapplicable();
            return null;
        }
        Group g = chooseFrom(data, rnd, candidates2);
        // A tagged room now holds an item, so later objects skip this group.
        data.getRoom(g).setItem(new Symbol(id()));

        System.out.println(toString() + " chose " + g.toString());
        return g;
    }

    /**
     * Level -1, the default, means any group. Otherwise the level is shifted by lowestDungeon, so
     * level 3 with lowestDungeon 1 picks list 2; an index out of range yields no groups, which
     * makes chooseArea throw.
     */
    protected List<Group> getKeyFilteredGroups(GenData data) {
        int required = requiredKeyLevel(data);
        if (required == -1)
            return data.groups;

        required -= data.params.blueprint.getInt("lowestDungeon");
        if (required < 0 || required >= data.keyLevelGroups.size())
            return new ArrayList<Group>();

        return data.keyLevelGroups.get(required);
    }

    protected Group chooseFrom(GenData data, Random rnd, List<Group> candidates) {
        return RandUtil.uniformChoice(rnd, candidates);
    }

    protected int requiredKeyLevel(GenData data) { return -1; }

    /**
     * Both sides must exceed the section's: a 4x3 section fits a 5x4 safe rectangle but not a 4x4
     * one.
     */
    public boolean isApplicableTo(GenData data, Group g) {
        Rect2I safe = data.getSafeInnerRect(g);
        return safe.w > getSection().getWidth() &&
               safe.h > getSection().getHeight();
    }

    protected void placeTiles(OverworldMapSectionPlacer placer) {
        System.out.println("Placing " + toString() + " at " + placer.baseOffs.toString());
        super.placeTiles(placer);

        // scrape mobs into gendata
        int x,y;
        // Each scene is scraped once even when it spans several tiles, so no mob is counted twice.
        Set<String> s = new LinkedHashSet<String>();
        for (x=0;x<getWidth();x++)
            for (y=0;y<getHeight();y++) {
                Scene sc = placer.scene(x,y);
                Vec2I grid = placer.sceneIndex(x, y);
                if (s.contains(sc.id))
                    continue;
                s.add(sc.id);

                // Grid index times scene size turns the floored scene-local position into a world
                // one; grid (2,1) with 16x11 scenes maps (3.7,4.2) to (35,15).
                for (Mob m: sc.getMobs()) {
                    placer.gendata.mobPositions.add(m.getPosition().floor().add(grid.x * sc.getWidth(),
                            grid.y * sc.getHeight()));
                }
            }
    }

    /**
     * Picks a random corner keeping the object inside r; r at x 10 with width 8 and object width 3
     * gives x from 10 to 14, and an axis with no slack keeps r's corner.
     */
    public Vec2I choosePos(Random rnd, Rect2I r) {
        int w = getWidth();
        int h = getHeight();
        assert(r.w >= w && r.h >= h);
        int x = r.x;
        int y = r.y;
        if (r.w > w) x += rnd.nextInt(r.w-w);
        if (r.h > h) y += rnd.nextInt(r.h-h);
        return new Vec2I(x,y);
    }

}
