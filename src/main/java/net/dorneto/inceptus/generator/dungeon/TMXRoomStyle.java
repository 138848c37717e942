/*
 * Room style that stamps a section from a Tiled map into the scene interior and then carves paths
 * so the room stays traversable. apply uses either the fixed path or a random asset from the
 * registry, flips the section randomly on both axes, and places it at (1,1). It then gathers one
 * random floor tile plus every link position and runs an A* search between each ordered pair of
 * distinct points. Non-floor tiles on a path become floor, copying a neighbouring floor block, and
 * a path that crosses never-passable geometry throws RetryException.
 */
package net.dorneto.inceptus.generator.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.tmx.SceneSectionPlacer;
import net.dorneto.inceptus.generator.tmx.TMXMapSection;
import net.dorneto.inceptus.model.ITileable;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.util.AStarHop;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.RetryException;

public class TMXRoomStyle implements IRoomStyle {

    private String tmxPath;
    /**
     * Each constructor sets only one of these two fields.
     */
    private DungeonRoomRegistry source;

    public TMXRoomStyle(DungeonRoomRegistry source) {
        this.source = source;
    }

    public TMXRoomStyle(String path) {
        this.tmxPath = path;
    }

    @Override
    public float getWeight(DungeonRoomGenerator gen) {
        return 2;
    }

    @Override
    public boolean preconditionsMet(DungeonRoomGenerator gen, Room room) {
        return true;
    }

    @Override
    public void apply(DungeonRoomGenerator gen, Scene scene) throws RetryException {
        // A sub-random derived from the generator's random drives the asset choice, the flips and
        // the placement.
        Random rand = RandUtil.sub(gen.getRandom());
        String path = tmxPath;
        if (path == null && source != null) {
            path = RandUtil.uniformChoice(rand, source.assets()).path;
        }
        TMXMapSection section = new TMXMapSection(path);
        section.flip(rand.nextBoolean(), rand.nextBoolean());
        section.place(new SceneSectionPlacer(rand, scene, new Vec2I(1,1)));

        forceWalkablePaths(gen, scene);
    }

    private void forceWalkablePaths(DungeonRoomGenerator gen, Scene scene) throws RetryException {
        // make sure link points and a random floor tile are mutually walkable

        List<Vec2I> pos = new ArrayList<>();
        pos.add(randomFloorPos(gen, scene));
        // The random floor tile is listed first, so every link must connect to it as well as to
        // each other link.
        pos.addAll(gen.getLinkPositions(scene));

        forceWalkablePaths(scene, pos);
    }

    private boolean isFloor(Block blk) {
        // Blocks with the config id pushable_nothere also count as floor here.
        return blk.isFloorMaybeScripted() || blk.blockConfigId().equals("pushable_nothere");
    }

    private Vec2I randomFloorPos(DungeonRoomGenerator gen, Scene scene) {
        // Makes three random probes inside a two-tile margin before falling back to a full scan;
        // for example, a width of 16 gives x from 2 to 13.
        for (int i = 0; i < 3; i++) {
            Vec2I pos = new Vec2I(gen.getRandom().nextInt(scene.getWidth()-4)+2,
                    gen.getRandom().nextInt(scene.getHeight()-4)+2);
            if (isFloor(scene.getBlockBounded(pos)))
                return pos;
        }
        List<Vec2I> floorPos = new ArrayList<>();
        for (int x = 2; x < scene.getWidth()-2; x++) {
            for (int y = 2; y < scene.getHeight()-2; y++) {
                if (isFloor(scene.getBlockBounded(x,y)))
                    floorPos.add(new Vec2I(x,y));
            }
        }
        if (floorPos.size() > 0) {
            return RandUtil.uniformChoice(gen.getRandom(), floorPos);
        } else {
            //no floor tiles... fallback to random point
            return new Vec2I(gen.getRandom().nextInt(scene.getWidth()-4)+2,
                    gen.getRandom().nextInt(scene.getHeight()-4)+2);
        }
    }

    private void forceWalkablePaths(Scene scene, List<Vec2I> pos) throws RetryException {
        for (Vec2I p1: pos) {
            for (Vec2I p2: pos) {
                // Each unordered pair is solved twice, once in each direction; equal positions are
                // skipped, so duplicate link positions add no path.
                if (p1.equals(p2))
                    continue;
                forceWalkablePath(scene, p1, p2);
            }
        }
    }

    private Vec2I fixPos(Scene scene, Vec2I pos) {
        // Clamps into 1..size-2 and then shifts by -2 into the inner view's coordinates; for
        // example, a link at (0,5) becomes (1,5) and then (-1,3).
        return new Vec2I(Math.min(scene.getWidth()-2, Math.max(1,pos.x)),
                Math.min(scene.getHeight()-2, Math.max(1,pos.y)
                )).add(-2,-2);
    }

    private void forceWalkablePath(final Scene scene, Vec2I p1, Vec2I p2) throws RetryException {
        // A view of the scene without its two-tile margin, where view (0,0) is scene (2,2) and
        // reads go through the bounded getter.
        ITileable tileable = new ITileable() {
            @Override public int getWidth() {
                return scene.getWidth()-4;
            }
            @Override public int getHeight() {
                return scene.getHeight()-4;
            }
            @Override public Block getBlock(int x, int y) {
                return scene.getBlockBounded(x+2,y+2);
            }
        };
        p1 = fixPos(scene, p1);
        p2 = fixPos(scene, p2);
        List<Vec2I> path = new AStarHop(tileable, p1, p2, false).solve();
        assert path != null && path.size() > 0;
        for (Vec2I p: path) {
            // Path points are in view coordinates, so they are shifted back by (2,2) before the
            // scene is read or written.
            Block blk = scene.getBlockBounded(p.add(2,2));
            if (!isFloor(blk)) {
                if (blk.isNeverPassable()) {
                    // Don't overwrite impassable geometry; retry instead.
                    throw new RetryException();
                }
                addFloor(scene, p.add(2,2));
            }
        }
    }

    private Block findNeighborFloor(Scene scene, Vec2I p) {
        // Copies the first cardinal neighbour that is floor and not a staircase, checking in the
        // order of Direction.CARDINALS.
        for (Direction d: Direction.CARDINALS) {
            Block blk = scene.getBlockBounded(p.add(d));
            if (blk.isFloor()) {
                // skip staircase tiles
                if (!("staircase".equals(blk.getProperties().id()))) {
                    return blk;
                }
            }
        }
        return null;
    }

    private void addFloor(Scene scene, Vec2I p) {
        Block blk = findNeighborFloor(scene, p);
        // With no such neighbour, the tile is reset to index 0.
        if (blk == null) {
            scene.getBlockBounded(p).reset(0);
        } else {
            scene.getBlockBounded(p).reset(blk.getIndex());
        }
    }
}
