/*
 * For every group whose puzzle room exists and is not the start room, collects candidate spawn
 * cells and spawns monsters there. Candidates are interior floor or water cells outside the
 * illegal positions and scenes, minus cells near open scene borders and cells already holding
 * mobs. They are shuffled, shifted into scene-local coordinates and handed to MonsterSpawner along
 * with the room's intensity and the group's majority biome. Spawned positions are shifted back and
 * added to data.mobPositions, so later groups avoid them. runImpl reads data.itemPuzzle without a
 * null check, so it must be set.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.MonsterSpawner;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.metazelda.Room;

public class EnemyPlacementPhase extends AbstractPostTerrainPhase
{
    public EnemyPlacementPhase(Random r) {
        super(r);
    }

    @Override
    protected void runImpl() throws RetryException {
        for (Group g : data.groups) {
            setRenderCoords(g.xyset);

            Room room = data.itemPuzzle.get(g.id);
            // don't place enemies in start areas
            if (room == null || room.isStart())
                continue;

            placeEnemies(g);
        }
    }

    protected List<Vec2I> getAccessibleFloorPositions(Group g) {
        List<Vec2I> accessibleFloorPositions = new ArrayList<Vec2I>();
        // Edge cells of the group are excluded before the block tests.
        for (Vec2I p : CollectionUtil.differenceTree(g.xyset, g.edges)) {
            boolean floor = data.getBlock(p).isFloor();
            boolean water = data.getBlock(p).isWater();
            if (!floor && !water) continue;
            if (data.illegalMobPosns.contains(p)) continue;
            if (data.illegalMobScenes.contains(data.getScene(p).id)) continue;
            accessibleFloorPositions.add(p);
        }
        return accessibleFloorPositions;
    }

    /**
     * Each border cell of g.center's scene that is not never-passable has the cell one step inward
     * removed, along with its four neighbours. The negated scene offset maps those scene-local
     * cells into the list's coordinates.
     */
    protected void removePosnsNearSceneEdge(List<Vec2I> a, Group g) {
        Scene s = data.getScene(g.center);
        Vec2I ofs = data.getSceneOffset(g.center);
        ofs = new Vec2I(-ofs.x, -ofs.y);
        for (int x=0; x<s.getWidth(); x++) {
            int y;
            // The step of height-1 visits only the first and last rows: with height 16, y is 0,
            // then 15, then 30, which ends the loop. The inward cell is then row 1 or row 14.
            for (y=0; y<s.getHeight(); y+=(s.getHeight()-1)) {
                if (s.getBlock(x,y).isNeverPassable()) continue;
                Vec2I p = new Vec2I(x,y==0?1:s.getHeight()-2);
                p = p.add(ofs.x, ofs.y);
                a.remove(p);
                for (Direction d : Direction.CARDINALS)
                    a.remove(p.add(d));
            }
        }
        for (int y=0; y<s.getHeight(); y++) {
            int x;
            for (x=0; x<s.getWidth(); x+=(s.getWidth()-1)) {
                if (s.getBlock(x,y).isNeverPassable()) continue;
                Vec2I p = new Vec2I(x==0?1:s.getWidth()-2,y);
                p = p.add(ofs.x, ofs.y);
                a.remove(p);
                for (Direction d : Direction.CARDINALS)
                    a.remove(p.add(d));
            }
        }
    }

    /**
     * Counts cells per biome id and keeps the id with the strictly largest count. Ties go to
     * whichever id the HashMap yields first, and a group with no biome passes null to fromName.
     */
    protected Biome getMajorityBiome(Group g) {
        HashMap<String,Integer> map = new HashMap<String,Integer>();
        String majority = null;
        int n = 0;
        for (Vec2I p : g.xyset) {
            Biome b = data.getBiome(p);
            if (b == null) continue;
            if (map.containsKey(b.id()))
                map.put(b.id(), map.get(b.id())+1);
            else
                map.put(b.id(), 1);
        }
        for (String id : map.keySet()) {
            int m = map.get(id);
            if (m > n) {
                n = m;
                majority = id;
            }
        }
        return Biome.fromName(majority);
    }

    private UnaryFunction<Vec2I,Vec2I> translation(final int dx, final int dy) {
        return new UnaryFunction<Vec2I,Vec2I>() {
            @Override
            public Vec2I run(Vec2I arg) {
                return arg.add(dx, dy);
            }
        };
    }

    protected void placeEnemies(Group g) {
        Biome biome = getMajorityBiome(g);

        List<Vec2I> a = getAccessibleFloorPositions(g);
        removePosnsNearSceneEdge(a, g);
        a.removeAll(data.mobPositions);
        Collections.shuffle(a, r);

        // Scene index by integer division: with sceneWidth 16 and center.x 37, sx is 2 and dx is
        // 32.
        int sx = g.center.x / data.sceneWidth;
        int sy = g.center.y / data.sceneHeight;
        int dx = sx * data.sceneWidth;
        int dy = sy * data.sceneHeight;

        Scene s = data.map.getScene(sx, sy);
        a = CollectionUtil.mapped(a, translation(-dx,-dy));

        double difficulty = data.itemPuzzle.get(g.id).getIntensity();

        MonsterSpawner spawner = new MonsterSpawner(r, biome);
        Collection<Mob> mobs = spawner.spawn(difficulty, s, a);
        for (Mob mob : mobs) {
            Vec2I p = mob.getPosition().floor();
            p = p.add(dx, dy);
            data.mobPositions.add(p);
        }
    }
}
