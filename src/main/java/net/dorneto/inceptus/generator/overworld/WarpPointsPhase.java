/*
 * Marks each overworld map cell whose scene contains a warp-like block. runImpl scans the map grid
 * scene by scene and asks hasWarp about each one. Each matching cell gets a fresh WarpInfo built
 * from null and false. Other cells keep whatever warpInfo they already had, and rendering draws
 * nothing.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.Random;

import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;

public class WarpPointsPhase extends OverworldPhase {

    public WarpPointsPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() throws RetryException {
        for (int i = 0; i < data.map.getWidth(); ++i) {
            for (int j = 0; j < data.map.getHeight(); ++j) {
                Scene scene = data.map.getScene(i, j);
                if (hasWarp(scene)) {
                    data.getMappingLinks(i, j).warpInfo =
                            new ISceneMappingLinks.WarpInfo(null, false);
                }
            }
        }
    }

    /**
     * Returns true at the first block that has a doorway hitbox or carries one of a fixed set of
     * indices; a scene with none of these yields false.
     */
    protected boolean hasWarp(Scene scene) {
        for (int i = 0; i < scene.getWidth(); ++i) {
            for (int j = 0; j < scene.getHeight(); ++j) {
                Block b = scene.getBlock(i, j);
                if (b.getIndex() == 134 || b.hasDoorwayHitbox())
                    return true;
                if (b.getIndex() == 141 || b.getIndex() == 155 ||
                    b.getIndex() == 111 || b.getIndex() == 110)
                    return true;
            }
        }
        return false;
    }

    @Override
    public void render(Graphics2D g) {
    }

}
