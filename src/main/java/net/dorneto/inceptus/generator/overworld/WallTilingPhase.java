/*
 * Draws cliff edges around raised terrain groups and can also cap straight cliff runs. For each
 * level from MIN_WALLED_HEIGHT up to HEIGHT_COUNT, every group at or above that level has its edge
 * cells retiled from the pattern of higher and lower cells around them. Edge cells near beach or
 * water are moved into the beach biome. When the "cliffs" config enables "endCaps", tileEndCaps
 * collects cap tiles for straight runs that stop, and those tiles are written at the end.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.mapgen.OverworldMapGenerator;
import net.dorneto.inceptus.generator.util.LedgeMatching;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.json.JSON;

public class WallTilingPhase extends AbstractPostTerrainPhase {
    public static final int MIN_WALLED_HEIGHT = 2;

    public WallTilingPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() {
        // A group at level 4 is retiled at levels 2, 3 and 4; its edges are retiled on every pass,
        // so the last pass, at the group's own level, decides their tiles.
        for (int h = MIN_WALLED_HEIGHT; h <= TerrainStepperPhase.HEIGHT_COUNT; ++h) {
            for (Group g : data.groups) {
                // Grouped cells have almost equal heights, so any one cell gives the group's
                // level.
                Vec2I p = CollectionUtil.getOne(g.xyset);
                if (TerrainStepperPhase.discreteHeight(data.terrain.get(p.x, p.y)) < h) {
                    continue;
                }
                setRenderCoords(g.xyset);
                tileEdges(g, h);
            }
        }
        JSON json = data.config.opt("cliffs");
        if ((json != null) && json.getBoolean("endCaps", false)) {
            Map<Vec2I, Integer> caps = new HashMap<Vec2I, Integer>();
            for (Group g : data.groups) {
                tileEndCaps(g, caps);
            }
            for (Map.Entry<Vec2I, Integer> e : caps.entrySet()) {
                data.getBlock(e.getKey()).reset(e.getValue());
            }
        }
    }

    /**
     * Builds the 3x3 pattern around p, leaving the centre unset: a neighbour is HIGH when its
     * level is at least h and LOW otherwise.
     */
    protected LedgeMatching.EightBox createEightBox(Vec2I p, int h) {
        LedgeMatching.EightBox exist = new LedgeMatching.EightBox();
        for (int x = -1; x < 2; ++x) {
            for (int y = -1; y < 2; ++y) {
                if (x != 0 || y != 0) {
                    if (TerrainStepperPhase.discreteHeight(data.terrain.get(p.x + x, p.y + y)) >= h) {
                        exist.set(x, y, LedgeMatching.Value.HIGH);
                    }
                    else {
                        exist.set(x, y, LedgeMatching.Value.LOW);
                    }
                }
            }
        }
        return exist;
    }

    protected void tileEdges(Group g, int h) {
        for (Vec2I p : g.edges) {
            LedgeMatching.EightBox exist = createEightBox(p, h);
            // A cell whose neighbours are all high is interior at this level, so its block is left
            // as it is.
            if (exist.isAllHigh()) {
                continue;
            }
            LedgeMatching.TilingRule match = LedgeMatching.matchRule(exist);
            Block block = data.getBlock(p.x, p.y);
            if (match != null) {
                block.reset(match.tile);
            }
            else {
                // When no tiling rule matches, the cell falls back to tile 36.
                block.reset(36);
            }
            // Biomes may be absent; in that case only the tile changes.
            if (data.biomes != null) {
                // A non-water cell next to beach, or any cell next to water, becomes beach and
                // takes the beach appearance index.
                if ((!data.getBiome(p).is("overworld_water") &&
                    hasNeighborBiome(p, "overworld_beach")) ||
                    hasNeighborBiome(p, "overworld_water")) {
                    Biome bi = Biome.fromName("overworld_beach");
                    data.setBiome(p, bi);
                    block.setAppearanceIndex(OverworldMapGenerator.getBiomeIndex(bi));
                }
            }
        }
    }

    /**
     * Scans the 3x3 block around p, p included, skipping cells off the map and ledge tiles.
     */
    protected boolean hasNeighborBiome(Vec2I p, String bn) {
        for (int y = -1; y < 2; ++y) {
            for (int x = -1; x < 2; ++x) {
                Vec2I q = p.add(x, y);
                if (data.inMapRange(q)) {
                    // HACK: Don't count biome of clifftops on lower tiers
                    if (!data.getBlock(q).isKind("ledge") &&
                        !data.getBlock(q).isKind("straight_ledge")) {
                        if (data.getBiome(q).is(bn)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ends straight runs (indices 2, 7, 4, 5) with caps where the run stops. The first side is
     * checked before the second, so a one-tile run gets the first side's cap. For example,
     * 6*14+2=86. Caps are only recorded in caps and set after every group is checked, so a run
     * that goes on into another group still sees its tiles uncapped.
     */
    protected void tileEndCaps(Group g, Map<Vec2I, Integer> caps) {
        for (Vec2I p : g.edges) {
            Block b = data.getBlock(p);
            // Index 2 runs horizontally, so the cell at x-1 is checked first and then the cell at
            // x+1.
            if (b.getIndex() == 2) {
                Block n = data.getBlock(p.add(-1, 0));
                if (!checkEndCapNeighbor(n, 1, 2, 11)) {
                    caps.put(p, 6*14+2);
                    continue;
                }
                n = data.getBlock(p.add(1, 0));
                if (!checkEndCapNeighbor(n, 3, 2, 12)) {
                    caps.put(p, 6*14+3);
                    continue;
                }
            }
            else if (b.getIndex() == 7) {
                Block n = data.getBlock(p.add(-1, 0));
                if (!checkEndCapNeighbor(n, 6, 7, 9)) {
                    caps.put(p, 6*15+2);
                    continue;
                }
                n = data.getBlock(p.add(1, 0));
                if (!checkEndCapNeighbor(n, 8, 7, 10)) {
                    caps.put(p, 6*15+3);
                    continue;
                }
            }
            else if (b.getIndex() == 4) {
                // Index 4 runs vertically, so the cell at y-1 is checked first and then the cell
                // at y+1.
                Block n = data.getBlock(p.add(0, -1));
                if (!checkEndCapNeighbor(n, 1, 4, 10)) {
                    caps.put(p, 6*14+5);
                    continue;
                }
                n = data.getBlock(p.add(0, 1));
                if (!checkEndCapNeighbor(n, 6, 4, 12)) {
                    caps.put(p, 6*14+4);
                    continue;
                }
            }
            else if (b.getIndex() == 5) {
                Block n = data.getBlock(p.add(0, -1));
                if (!checkEndCapNeighbor(n, 3, 5, 9)) {
                    caps.put(p, 6*15+1);
                    continue;
                }
                n = data.getBlock(p.add(0, 1));
                if (!checkEndCapNeighbor(n, 8, 5, 11)) {
                    caps.put(p, 6*15+0);
                    continue;
                }
            }
        }
    }

    /**
     * Returns true when n continues the run, meaning n is a doorframe or has one of the three
     * given indices. For example, index 7 with a left neighbour outside 6, 7 and 9 gets cap 6*15+2
     * = 92.
     */
    protected boolean checkEndCapNeighbor(Block n, int i, int j, int k) {
        if (n.isKind("doorframe")) return true;
        return n.getIndex() == i || n.getIndex() == j || n.getIndex() == k;
    }
}
