/*
 * Styles a zone in two stages: a subclass's styleImpl shapes the zone, then style scatters random
 * objects, favouring open cells beside plain walls. The object count scales with the number of
 * wall-adjacent cells, the theme's chaos and the config chaos. Each object is placed as a straight
 * run of three cells by a backtracking tryPlace that checks the tiler and restores cells on
 * failure. The scene field is set at the start of each style call, and every helper reads it.
 */
package net.dorneto.inceptus.generator.spatial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Selection;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.Zone;
import net.dorneto.spatial.ZoneStylist;
import net.dorneto.spatial.util.SceneUtil;

public abstract class LennaZoneStylist implements ZoneStylist {

    protected Random rand;
    protected AbstractSpatialScene scene;
    protected ILennaSpatialClient client;

    public LennaZoneStylist(ILennaSpatialClient client) {
        this.client = client;
        rand = client.getRandom();
    }

    @Override
    public double getWeight(IScene scene, Zone zone) {
        return 1;
    }

    protected SpatialBlockMapping mapping() {
        return scene.getBlockMapping();
    }

    /**
     * Delegates to the spatial tiler's spread rule, so it needs scene to be set.
     */
    protected boolean canPlace(Vec2I pos, BlockKind kind) {
        return scene.getSpatial().getTiler().canSpreadTo(pos, kind);
    }

    /**
     * A set of objects to place randomly (i.e. boulders, bushes, sticks, pots, etc).
     * @return A bag of SpatialBlockMapping.SpatialBlockKinds
     */
    protected Selection<BlockKind> randomlyPlacedObjects() {
        return randomlyPlacedObjects(JSON.object());
    }

    /**
     * Merges data over the config's randomlyPlacedObjects entry, then maps each name through the
     * mapping's getBlock.
     */
    protected Selection<BlockKind> randomlyPlacedObjects(JSON data) {
        return
                mapping().getConfig().get("randomlyPlacedObjects")
                .overwrite(data)
                .as(JSONUtil.cStringSelection)
                .mapped(new UnaryFunction<BlockKind, String>() {
                    @Override
                    public BlockKind run(String s) {
                        return mapping().getBlock(s);
                    }
                });
    }

    public abstract void styleImpl(IScene scene, Zone zone) throws RetryException;

    protected boolean isAreaChaotic() {
        return client.getAreaTheme().isChaotic();
    }

    @Override
    public void style(IScene iscene, Zone zone) throws RetryException {
        // This must come first, because mapping(), canPlace and tryPlace all read this field.
        scene = (AbstractSpatialScene) iscene;

        styleImpl(scene, zone);

        Selection<BlockKind> objects = randomlyPlacedObjects();

        List<Vec2I> positions = new ArrayList<Vec2I>(),
                    edgePositions = new ArrayList<Vec2I>();

        // Collects the open in-scene cells and records one edge entry per cardinal neighbour that
        // is a plain wall. A cell in a wall corner therefore appears twice in edgePositions and is
        // tried more often.
        for (Vec2I pos : zone.positions) {
            if (!SceneUtil.withinScene(scene, pos)) {
                continue;
            }
            if (scene.get(pos).blocks) {
                continue;
            }
            positions.add(pos);

            for (Direction dir : Direction.CARDINALS) {
                Vec2I neigh = pos.add(dir);
                if (SceneUtil.withinScene(scene, neigh)) {
                    BlockKind nb = scene.get(neigh);
                    // Only blocking neighbours without a key count as edges, so key-gated blockers
                    // do not attract objects.
                    if (nb.blocks && nb.key == null) {
                        edgePositions.add(pos);
                    }
                }
            }
        }

        Collections.shuffle(positions, rand);
        Collections.shuffle(edgePositions, rand);

        // Allows one object per 20 edge entries, then draws uniformly. For example, 45 entries
        // give a cap of 2, so num is 1 or 2, while fewer than 20 entries give 0 and nothing is
        // placed.
        int num = edgePositions.size()/20;
        if (num > 0) {
            num = rand.nextInt(num)+1;
        }

        if (isAreaChaotic()) {
            num *= 4;
        }

        // The count is truncated after scaling. For example, num 2 with chaos 0.5 and a client
        // modifier of 1.5 gives (int)1.5 = 1.
        num = (int) (num * mapping().getConfig().getDouble("chaos") * client.getChaosModifier());

        for (int i = 0; i < num; ++i) {
            Vec2I pos = null;
            boolean placed = false;

            List<Vec2I> prefer;
            // One object in ten may go on any open cell, and the rest try only wall-adjacent
            // entries. Both lists were shuffled, so the first entry that fits is a random one.
            if (rand.nextInt(10) == 0) {
                prefer = positions;
            } else {
                prefer = edgePositions;
            }

            BlockKind obj = chooseBlockKind(objects);

            // Stops at the first start cell where a run fits. If none fits, placed stays false and
            // this object is skipped.
            for (int j = 0; j < prefer.size(); ++j) {
                pos = prefer.get(j);
                placed = tryPlace(pos, obj, 3);
                if (placed) {
                    break;
                }
            }
            // Only the run's start cell is removed from the lists, and the while loop drops all of
            // its duplicate edge entries. The other two run cells stay listed.
            if (placed) {
                assert pos != null;
                positions.remove(pos);
                while (edgePositions.remove(pos)) ;

                // A placed plain blocking object acts as new wall: its open neighbours become edge
                // entries and num grows by one. The loop bound is re-read on each pass, so such
                // objects let clusters keep growing.
                if (obj != null && obj.blocks && obj.key == null) {
                    for (Direction dir : Direction.CARDINALS) {
                        Vec2I neigh = pos.add(dir);
                        if (positions.contains(neigh)) {
                            edgePositions.add(neigh);
                        }
                    }
                    ++num;
                }
            }
        }
    }

    private boolean isRepeatObjectChoice(ISpatialAreaTheme theme) {
        return theme instanceof Biome &&
                ((Biome)theme).config().getBoolean("repeatObjectChoice", false);
    }

    /**
     * Kept per stylist instance and reused across later style calls once it has been chosen.
     */
    private BlockKind preferredObject = null;

    /**
     * For biomes whose config sets repeatObjectChoice, the first draw is reused nine times in ten;
     * otherwise each draw is independent.
     */
    private BlockKind chooseBlockKind(Selection<BlockKind> objects) {
        if (isRepeatObjectChoice(client.getAreaTheme())) {
            if (preferredObject == null) {
                preferredObject = RandUtil.choice(rand, objects);
            }
            if (rand.nextInt(10) == 0) {
                return RandUtil.choice(rand, objects);
            }
            return preferredObject;
        }
        return RandUtil.choice(rand, objects);
    }

    /**
     * Tries all four directions clockwise from a random start. With depth 3 the object must fit on
     * three straight cells beginning at pos.
     */
    private boolean tryPlace(Vec2I pos, BlockKind obj, int depth) {
        Direction dir = RandUtil.uniformChoice(rand, Direction.CARDINALS);
        for (int i = 0; i < 4; ++i) {
            if (tryPlace(pos, obj, depth, dir)) {
                return true;
            }
            dir = dir.nextClockwise();
        }
        return false;
    }
    /**
     * Sets obj at pos and recurses one step along dir, restoring the previous kind on failure so a
     * partial run never stays. For example, at depth 3 from (5,5) going east it sets (5,5), (6,5)
     * and (7,5); if (7,5) is refused, (6,5) and then (5,5) are restored.
     */
    private boolean tryPlace(Vec2I pos, BlockKind obj, int depth, Direction dir) {
        if (depth == 0) {
            return true;
        }
        BlockKind prev = scene.get(pos);
        if (!canPlace(pos, obj)) {
            return false;
        }
        scene.set(pos, obj);
        if (tryPlace(pos.add(dir), obj, depth-1, dir)) {
            return true;
        }
        scene.set(pos, prev);
        return false;
    }
}
