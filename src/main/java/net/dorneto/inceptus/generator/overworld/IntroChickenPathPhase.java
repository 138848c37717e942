/*
 * Finds the school and elder cave groups, runs A* over group ids between them, and places a
 * scripted chicken in each scene along the route, pointing to the next scene. The search is
 * limited to groups in the first key level whose item-puzzle rooms are linked. The group path is
 * turned into a loop-free list of scene coordinates before any chickens are added.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.algorithms.AStar;
import net.dorneto.inceptus.generator.overworld.importantobjs.ElderCaveImpObj;
import net.dorneto.inceptus.generator.overworld.importantobjs.OverworldObject;
import net.dorneto.inceptus.generator.overworld.importantobjs.SchoolImpObj;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.metazelda.Room;

public class IntroChickenPathPhase extends OverworldPhase {
    public IntroChickenPathPhase(Random random) {
        super(random);
    }

    @Override
    protected void runImpl() throws RetryException {
        final List<Group> firstLevel = data.keyLevelGroups.get(0);
        final Group school = findSchool();
        final Group elderCave = findElderCave();
        // If either landmark has no group, the phase leaves the map unchanged.
        if (school == null || elderCave == null)
            return; // nothing to do

        final int schoolId = school.id;
        final int elderCaveId = elderCave.id;

        List<Integer> path = new AStar<Integer>(
                new AStar.IClient<Integer>() {
                    @Override
                    public Collection<Integer> getNeighbors(Integer num) {
                        // Ids are used as indexes into data.groups, so each group's id must equal
                        // its position in that list.
                        Group group = data.groups.get(num);
                        List<Integer> ngs = new ArrayList<Integer>();
                        for (Group neighbor : group.neighbors) {
                            if (!firstLevel.contains(neighbor)) continue;
                            Room myRoom = data.itemPuzzle.get(num);
                            Room nRoom = data.itemPuzzle.get(neighbor.id);
                            if (data.itemPuzzle.roomsAreLinked(myRoom, nRoom)) {
                                ngs.add(neighbor.id);
                            }
                        }
                        return ngs;
                    }

                    @Override
                    public Vec2I getVec2I(Integer num) {
                        return data.groups.get(num).center;
                    }
                },
                schoolId, elderCaveId).solve();

        // The school id is put at the front so the scene walk starts from the school.
        path.add(0, schoolId);

        List<Group> path2 = CollectionUtil.mapped(path,
                new UnaryFunction<Group, Integer>() {
                    @Override
                    public Group run(Integer x) {
                        return data.groups.get(x);
                    }
                });

        List<Vec2I> scenesPath = new ArrayList<Vec2I>();

        for (Group group : path2) {
            // Integer division gives the scene that holds the center; with sceneWidth 20, a center
            // x of 45 falls in scene column 2.
            Vec2I sceneXy = new Vec2I(
                    group.center.x / data.sceneWidth,
                    group.center.y / data.sceneHeight);
            // Cuts loops: if the scene is already on the path, entries are popped from the end
            // until it is gone, then it is appended again. So [A,B,C] followed by A becomes [A],
            // and a repeat of the last scene leaves the list unchanged.
            while (scenesPath.contains(sceneXy)) {
                scenesPath.remove(scenesPath.size()-1);
            }
            scenesPath.add(sceneXy);
        }

        // One chicken is added per consecutive pair, so a path of n scenes yields n - 1 chickens
        // and a single-scene path yields none.
        for (int i = 0; i + 1 < scenesPath.size(); i++) {
            Vec2I a = scenesPath.get(i);
            Vec2I b = scenesPath.get(i+1);
            addIntroChicken(a, b);
        }
    }

    @Override
    public void render(Graphics2D bi) {}

    /** Add a chicken in scene a heading for scene b.
     */
    private void addIntroChicken(Vec2I a, Vec2I b) {
        Scene scene = data.map.getScene(a);
        // The scene offset is snapped to its nearest cardinal direction, which is passed to the
        // chicken's script.
        Direction drn = b.subtract(a).nearestCardinalDirection();
        NPCMob chicken = new NPCMob(scene.makeMobId());
        chicken.setPosition(new Vec2D(-2, -2));
        chicken.setScript(new ScriptHook(chicken,
                "scripts.npcs.IntroChicken", drn));
        scene.addMob(chicken);
    }


    private Group findSchool() {
        for (OverworldObject obj : data.impObjRegistry) {
            if (obj instanceof SchoolImpObj)
                return data.objectLocations.get(obj.id());
        }
        return null;
    }

    private Group findElderCave() {
        for (OverworldObject obj : data.impObjRegistry) {
            if (obj instanceof ElderCaveImpObj)
                return data.objectLocations.get(obj.id());
        }
        return null;
    }
}
