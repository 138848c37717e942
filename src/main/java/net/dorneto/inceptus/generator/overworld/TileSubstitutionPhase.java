/*
 * Applies per-biome block tweaks, group by group. If a group's biome has "glitchWalls" set to
 * true, wall and stair appearances change and wall graphics are glitched. If it has a
 * "tileSubstitutions" object, each block whose config id is a key in that object is replaced by
 * the block the key names. For any one group, glitching runs before substitution.
 */
package net.dorneto.inceptus.generator.overworld;

import assets.Assets;

import java.awt.Graphics2D;
import java.util.Random;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockConfig;
import net.dorneto.inceptus.model.block.BlockProperties;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.json.JSON;

public class TileSubstitutionPhase extends OverworldPhase {
    public TileSubstitutionPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() throws RetryException {
        for (Group g : data.groups) {
            Biome bi = data.getBiome(g);
            if (bi.config().getBoolean("glitchWalls", false)) {
                glitchWalls(g);
            }
            JSON subs = bi.config().opt("tileSubstitutions");
            if (subs != null) {
                applySubs(g, subs);
            }
        }
    }

    /**
     * Sets appearance 2 on never-passable blocks whose appearance is at most 2, and on staircase
     * and ledge cave entrance kinds. Walls whose kind range minimum is 1 or 86 keep their normal
     * graphic.
     */
    protected void glitchWalls(Group g) {
        for (Vec2I p : g.xyset) {
            Block b = data.getBlock(p);
            if (b.isNeverPassable() &&
                b.getAppearanceIndex() <= 2) {
                b.setAppearanceIndex(2);
                if (b.getKindRangeMin() != 1 &&
                    b.getKindRangeMin() != 86) {
                    b.setGlitchedGraphic(true);
                }
            }
            if (b.isKind("staircase") ||
                b.isKind("ledge_cave_entrance")) {
                b.setAppearanceIndex(2);
            }
        }
    }

    /**
     * Each block's config is found through its current index. A matching block gets the
     * substitute's index and that index's default properties, which replace whatever properties it
     * had before.
     */
    protected void applySubs(Group g, JSON subs) {
        BlockRegistry reg = Assets.getInstance().getRegistry(BlockRegistry.class);
        for (Vec2I p : g.xyset) {
            Block b = data.getBlock(p);
            BlockConfig bc = reg.getByIndex(b.getIndex());
            // Each cell is substituted at most once, so a substitute that is itself a key is not
            // replaced again.
            if (subs.has(bc.id())) {
                BlockConfig sub = reg.get(subs.getString(bc.id()));
                b.setIndex(sub.getIndex());
                b.setProperties(BlockProperties.defaultKind(sub.getIndex()));
            }
        }
    }

    @Override
    public void render(Graphics2D g) {}
}
