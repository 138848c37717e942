/*
 * Turns a zoned group into tiles, retrying up to MAX_ATTEMPTS times from one backup of the
 * generator's state, then marks glitched blocks around key-gated zones and edges. handleGroup runs
 * the generator through tiling, neutral-zone detection, styling on early attempts, and then either
 * floor-border clearing or a full spread. If the spatial library throws its RetryException at any
 * step, that attempt is dropped and the next one starts from the backup. applyBlockMods runs only
 * after an attempt succeeds. borderLocksWithFloor runs instead of fullSpread only when the group's
 * biome has a nonzero floor tile.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.generator.spatial.overworld.OverworldScene;
import net.dorneto.inceptus.generator.spatial.overworld.OverworldSpatialGenerator;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.Zone;
import net.dorneto.spatial.util.SceneUtil;

public class SpatialTilePhase extends AbstractSpatialPhase {
    /**
     * Attempts 0 to 49 call style(); later attempts up to this cap tile without it.
     */
    private static final int MAX_ATTEMPTS = 100;

    public SpatialTilePhase(Random r) {
        super(r);
    }

    @Override
    protected void handleGroup(Group g, OverworldSpatialGenerator gen)
        throws RetryException
    {
        // The backup is taken once, before the loop, so each retry restores the state from before
        // the first attempt rather than what a failed attempt left.
        gen.createBackup();
        int i = 0;
        for (i = 0; i < MAX_ATTEMPTS; ++i) {
            // Attempt 0 starts on the state that was just backed up, so only later attempts need
            // to restore it.
            if (i != 0) {
                gen.restoreBackup();
            }
            try {
                gen.tile();
                gen.identifyNeutralZones();
                // After 50 failed attempts styling is dropped, which gives the remaining attempts
                // a looser design to work with.
                if (i < 50) {
                    gen.style();
                }
                if (data.getBiome(g).getFloorTile() != 0) {
                    borderLocksWithFloor(g, gen);
                }
                else {
                    gen.fullSpread();
                }
                applyBlockMods(g, gen);
                // A successful attempt returns here and skips the assertion below, which is
                // reached only after every attempt has thrown.
                return;
            }
            catch (net.dorneto.spatial.RetryException e) {
                continue;
            }
        }
        softAssert(i < MAX_ATTEMPTS);
    }

    /**
     * Glitches zones whose EqKeyItem id is true in the "glitchZones" config. Every zone cell is
     * marked, plus any never-passable cell in its 3x3 neighbourhood that lies within the scene.
     * A group behind such a key has the never-passable cells on and beside its edge marked too,
     * so that nothing but the key's holder breaks in (a glitched block breaks only near one).
     */
    protected void applyBlockMods(Group g, OverworldSpatialGenerator gen) {
        SpatialBlockMapping sbm = gen.getScene().getBlockMapping();

        OverworldScene scene = gen.getScene();

        // A key level of 0 or less skips edge marking, and level n reads its key from
        // data.levels[n-1].
        int level = data.itemPuzzle.get(g.id).getPrecond().getKeyLevel();
        if (level > 0 && sbm.getConfig().get("glitchZones").getBoolean(
                data.levels[level-1].itemKey().id(), false)) {
            // Edge cells use map coordinates and are bounded by inMapRange; unlike zone cells, an
            // edge cell is itself marked only if it is never passable.
            for (Vec2I p : g.edges) {
                for (int dx = -1; dx < 2; ++dx) {
                    for (int dy = -1; dy < 2; ++dy) {
                        Vec2I q = p.add(dx, dy);
                        if (data.inMapRange(q) && data.getBlock(q).isNeverPassable()) {
                            data.getBlock(q).setGlitch(true);
                        }
                    }
                }
            }
        }

        // Zone positions are scene-local, so they are bounded by withinScene and shifted by the
        // scene offset before the map lookup.
        for (Zone z : scene.getZones()) {
            if (z.lock == null || z.lock.key == null)
                continue;

            // Only EqKeyItem keys carry an item id to look up in the config, so other key types
            // are skipped.
            if (!(z.lock.key instanceof SpatialBlockMapping.EqKeyItem))
                continue;

            SpatialBlockMapping.EqKeyItem eq = (SpatialBlockMapping.EqKeyItem) z.lock.key;

            if (sbm.getConfig().get("glitchZones").getBoolean(eq.itemId, false)) {
                for (Vec2I p : z.positions) {
                    for (int dx = -1; dx < 2; ++dx) {
                        for (int dy = -1; dy < 2; ++dy) {
                            Vec2I q = p.add(dx, dy);
                            if (SceneUtil.withinScene(scene, q)) {
                                Block b = data.getBlock(scene.getOffset().add(q));
                                if (q.equals(p) || b.isNeverPassable()) {
                                    b.setGlitch(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets a water cell of the group to block 0 when any cardinal neighbour inside the group
     * maps to a spatial kind that requires adjacent or opposite floor. Neighbours outside the
     * group are not examined. The first such neighbour found is enough to reset the cell.
     */
    protected void borderLocksWithFloor(Group g, OverworldSpatialGenerator gen) {
        SpatialBlockMapping sbm = gen.getScene().getBlockMapping();
        for (Vec2I p : g.xyset) {
            if (data.getBlock(p).isWater()) {
                boolean nearby = false;
                for (Direction d : Direction.CARDINALS) {
                    Vec2I q = p.add(d);
                    if (g.xyset.contains(q)) {
                        BlockKind k = sbm.toSpatial(data.getBlock(q));
                        // A block that toSpatial maps to null has no spatial kind and never makes
                        // its neighbour count.
                        if (k == null) continue;
                        if (k.requiresAdjacentFloor || k.requiresOppositeFloor) {
                            nearby = true;
                            break;
                        }
                    }
                }
                if (nearby) {
                    data.getBlock(p).reset(0);
                }
            }
        }
    }
}
