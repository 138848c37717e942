/*
 * Adds random features and mobs to a scene on top of the cells it already holds. It lays optional
 * straight walls on chosen sides with fixed corner patches, then either a fixed 3x3 clearing or a
 * random 2x2 terrain patch plus scattered blocks, then one boss or up to four ordinary mobs. The
 * wall set and the clearing flag are set through the setters before generation and keep their
 * values between calls; all randomness comes from the generator's Random.
 */
package net.dorneto.inceptus.generator.scenegen;

import java.util.EnumSet;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.CrabKnightMob;
import net.dorneto.inceptus.model.mob.GreenSlimeMob;
import net.dorneto.inceptus.model.mob.KnightBossMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ShieldedCrabKnightMob;
import net.dorneto.inceptus.model.mob.SkeletonMob;
import net.dorneto.inceptus.model.mob.SlimeMob;

public class RandomizedSceneGenerator extends SceneGenerator {
    
    /**
     * Sides that get a straight wall on the next generation; this starts empty and is changed only
     * by addWall and clearWalls.
     */
    private EnumSet<Direction> walls;
    /**
     * Chooses the fixed 3x3 clearing instead of random terrain and scattered blocks.
     */
    private boolean clearing;
    
    public RandomizedSceneGenerator(Random rand) {
        super(rand);
        walls = EnumSet.noneOf(Direction.class);
        clearing = false;
    }
    
    public void setClearing(boolean clearing) {
        this.clearing = clearing;
    }
    
    public boolean isClearing() {
        return clearing;
    }
    
    public void clearWalls() {
        walls.clear();
    }
    
    public void addWall(Direction dir) {
        walls.add(dir);
    }
    
    public boolean hasWall(Direction dir) {
        return walls.contains(dir);
    }
    
    private static Mob randomMob(Scene scene, Random rand) {
        // Draws 0..5, and 0 gives no mob, so each of the four draws in generateMainImpl comes up
        // empty one time in six. The default label shares the 0 branch.
        switch (rand.nextInt(6)) {
            default:
            case 0:
                return null;
            case 1: return new ShieldedCrabKnightMob(scene.makeMobId());
            case 2: return new CrabKnightMob(scene.makeMobId());
            case 3: return new SkeletonMob(scene.makeMobId());
            case 4: return new SlimeMob(scene.makeMobId());
            case 5: return new GreenSlimeMob(scene.makeMobId());
        }
    }
    
    /**
     * Order matters here. The E and W columns are written first, the N and S rows then overwrite
     * the ends of those columns, and the corner patches are written last so that they replace the
     * run tiles where two walls meet.
     */
    private void generateWalls(Scene scene) {
        if (hasWall(Direction.E)) {
            for (int y = 0; y < scene.getHeight(); ++y) {
                scene.setBlock(scene.getWidth()-1, y, 4);
            }
        }

        if (hasWall(Direction.W)) {
            for (int y = 0; y < scene.getHeight(); ++y) {
                scene.setBlock(0, y, 5);
            }
        }

        if (hasWall(Direction.N)) {
            for (int x = 0; x < scene.getWidth(); ++x) {
                scene.setBlock(x, 0, 7);
            }
            // When two adjacent walls meet, the corner cell and its three neighbours inside the
            // 2x2 corner block are overwritten with fixed tiles.
            if (hasWall(Direction.W)) {
                scene.setBlock(0,0, 0);
                scene.setBlock(1,0, 9);
                scene.setBlock(1,1, 8);
                scene.setBlock(0,1, 9);
            }
            if (hasWall(Direction.E)) {
                scene.setBlock(scene.getWidth()-1,0, 0);
                scene.setBlock(scene.getWidth()-2,0, 10);
                scene.setBlock(scene.getWidth()-2, 1, 6);
                scene.setBlock(scene.getWidth()-1, 1, 10);
            }
        }

        if (hasWall(Direction.S)) {
            for (int x = 0; x < scene.getWidth(); ++x) {
                scene.setBlock(x, scene.getHeight()-1, 2);
            }
            if (hasWall(Direction.W)) {
                scene.setBlock(0, scene.getHeight()-1, 0);
                scene.setBlock(0, scene.getHeight()-2, 11);
                scene.setBlock(1, scene.getHeight()-2, 3);
                scene.setBlock(1, scene.getHeight()-1, 11);
            }
            if (hasWall(Direction.E)) {
                scene.setBlock(scene.getWidth()-1, scene.getHeight()-1, 0);
                scene.setBlock(scene.getWidth()-1, scene.getHeight()-2, 12);
                scene.setBlock(scene.getWidth()-2, scene.getHeight()-2, 1);
                scene.setBlock(scene.getWidth()-2, scene.getHeight()-1, 12);
            }
        }
    }
    
    @Override
    protected void generateMainImpl(Scene scene) {
        Random rand = getRandom();
        
        generateWalls(scene);
        
        // The clearing always covers x and y from 3 to 5, whatever the scene size.
        if (isClearing()) {
            for (int x = 3; x < 6; ++x) {
                for (int y = 3; y < 6; ++y) {
                    scene.setBlock(x, y, 30);
                }
            }
        } else {
            // The bound is size-1, so the 2x2 patch always fits. For example, with width 20 startX
            // is 0..18, so the patch reaches at most x=19.
            int startX = rand.nextInt(scene.getWidth()-1);
            int startY = rand.nextInt(scene.getHeight()-1);
            
            int terrain = 40;
            if (rand.nextInt(2) == 0) {
                terrain = 41;
            }
            
            for (int x = startX; x < startX+2; ++x) {
                for (int y = startY; y < startY+2; ++y) {
                    scene.setBlock(x, y, new Block(scene.makeBlockId(x,y),terrain));
                }
            }

            // Fifteen tries, each landing only on a floor cell, so fewer blocks appear when the
            // draws hit walls. A repeated cell is simply rewritten.
            for (int i = 0; i < 15; ++i) {
                startX = rand.nextInt(scene.getWidth());
                startY = rand.nextInt(scene.getHeight());
                if (scene.getBlock(startX,startY).isFloor()) {
                    scene.setBlock(startX,startY,new Block(scene.makeBlockId(startX,startY),36));
                }
            }

            for (int i = 0; i < 5; ++i) {
                startX = rand.nextInt(scene.getWidth());
                startY = rand.nextInt(scene.getHeight());
                if (scene.getBlock(startX,startY).isFloor()) {
                    scene.setBlock(startX, startY, 32);
                }
            }

            // These four blocks are placed with no floor check, so they can land on any cell,
            // including wall cells.
            for (int i = 0; i < 4; ++i) {
                startX = rand.nextInt(scene.getWidth());
                startY = rand.nextInt(scene.getHeight());
                scene.setBlock(startX,startY,new Block(scene.makeBlockId(startX,startY),30));
            }
        }
        
        // One scene in five gets only the boss. The rest get four draws from randomMob, so they
        // hold 0 to 4 mobs. Each mob is centred in a random cell by adding .5 to its integer
        // coordinates.
        if (rand.nextInt(5) == 0) {
            Mob bossMob = new KnightBossMob(scene.makeMobId());
            bossMob.move(rand.nextInt(scene.getWidth())+.5,
                    rand.nextInt(scene.getHeight())+.5);
            scene.addMob(bossMob);
        } else {
            for (int i = 0; i < 4; ++i) {
                Mob mob = randomMob(scene, rand);
                if (mob != null) {
                    mob.move(rand.nextInt(scene.getWidth())+.5,
                            rand.nextInt(scene.getHeight())+.5);
                    scene.addMob(mob);
                }
            }
        }
    }
}
