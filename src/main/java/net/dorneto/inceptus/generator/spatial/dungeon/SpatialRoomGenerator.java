/*
 * Drives spatial generation for one dungeon room by wrapping the Scene in a DungeonSpatialScene
 * and a DungeonSpatialClient, then handing over to the inherited RoomGenerator pipeline. generate
 * or initForStylingOnly must run first, because they set the scene and client, and for styling
 * only also the zoner, which the other methods and getStylist read. Protection zones register
 * border or neighbour cells as door positions of a zone tied to one exit.
 */
package net.dorneto.inceptus.generator.spatial.dungeon;

import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.dungeon.SpatializedDungeonRoomGenerator;
import net.dorneto.inceptus.generator.spatial.NullZoneStylist;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.spatial.IExit;
import net.dorneto.spatial.PathChecker;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.RoomGenerator;
import net.dorneto.spatial.SceneStylist;
import net.dorneto.spatial.Tiler;
import net.dorneto.spatial.Zone;
import net.dorneto.spatial.Zonifier;
import net.dorneto.spatial.util.SceneUtil;

public class SpatialRoomGenerator extends RoomGenerator {

    protected SpatializedDungeonRoomGenerator roomGen;
    protected DungeonSpatialClient spatialClient;

    public SpatialRoomGenerator(Random rand, SpatializedDungeonRoomGenerator roomGen) {
        super(rand);
        this.roomGen = roomGen;
    }

    @Override
    protected SceneStylist getStylist() {
        return new DungeonSceneStylist(spatialClient);
    }

    public void generate(Scene scene) {
        spatialClient = new DungeonSpatialClient(roomGen, scene);
        DungeonSpatialScene sc = new DungeonSpatialScene(scene, roomGen);
        this.scene = sc;

        // When the room has an entrance, the exit facing the incoming side becomes the parent
        // exit, replacing the one the scene constructor chose.
        Direction incomingDir = roomGen.hasEntrance();
        if (incomingDir != null) {
            DungeonSpatialScene.Exit parentExit = null;
            // Counts the exits checked before the match, so it ends as that exit's index in
            // getExits.
            int parentExitID = 0;
            for (IExit exit : sc.getExits()) {
                if (exit.getDirection() == incomingDir) {
                    parentExit = (DungeonSpatialScene.Exit)exit;
                    break;
                }
                ++parentExitID;
            }
            assert parentExit != null;
            sc.setParentExit(parentExit);

            // A nonzero entrance kind keeps the entrance cell as wall when the scene is reset.
            if (roomGen.getParams().entranceKind != 0)
                parentExit.setMineFloor(false);

            createOpenSideProtectionZone(scene, incomingDir, parentExitID);
        }

        // Runs the inherited generation on the spatial scene after the parent exit and protection
        // zone are in place.
        generate(this.scene);
    }

    public void reset(Scene scene) {
        this.scene.reset();
    }

    public List<Vec2I> getAccessibleFloorPositions() {
        PathChecker chk = new PathChecker(this.scene);
        return chk.getAccessibleFloorPositions();
    }

    /**
     * Sets the client, scene and zoner that nullStyleAndSpread needs, without generating a layout.
     */
    public void initForStylingOnly(Scene scene) {
        spatialClient = new DungeonSpatialClient(roomGen, scene);
        this.scene = new DungeonSpatialScene(scene, roomGen);
        this.zoner = new Zonifier(rand, this.scene);
    }

    public void createOpenSideProtectionZone(Scene scene, Direction incomingDir, int exitID) {
        Zone z = new Zone(this.scene, this.scene.getExits()[exitID]);
        // horiz means the side runs along x, and second means the far side (E or S). For E in a 20
        // by 15 scene, len is 15, depth is 20 and rS is 19, so cells (19,0) to (19,14) are added.
        boolean horiz = incomingDir == Direction.N || incomingDir == Direction.S;
        boolean second = incomingDir == Direction.E || incomingDir == Direction.S;
        int len = horiz ? scene.getWidth() : scene.getHeight();
        // Extent across the open side, used to reach the far edge
        int depth = horiz ? scene.getHeight() : scene.getWidth();
        for (int i = 0; i < len; ++i) {
            int rS = second ? depth-1 : 0;
            int rI = i;
            int px = horiz ? rI : rS;
            int py = horiz ? rS : rI;
            Vec2I p = new Vec2I(px, py);
            z.positions.add(p);
            // Each cell becomes both a position and a door of the zone.
            z.doors.add(p);
        }
        this.scene.addZone(z);
    }

    public void createProtectionZone(Scene scene, Vec2I pos, int exitID) {
        Zone z = new Zone(this.scene, this.scene.getExits()[exitID]);
        // Collects up to eight neighbours of pos, skipping pos itself and any cell outside the
        // scene; a pos in a corner yields three.
        for (int px = -1; px < 2; ++px) {
            for (int py = -1; py < 2; ++py) {
                if (px == 0 && py == 0) continue;
                Vec2I p = pos.add(px, py);
                if (!SceneUtil.withinScene(this.scene, p)) continue;
                z.positions.add(p);
                z.doors.add(p);
            }
        }
        this.scene.addZone(z);
    }

    public void nullStyleAndSpread(Scene scene) {
        try {
            // Sets up a tiler, finds neutral zones, styles every zone with NullZoneStylist, then
            // spreads. A RetryException is printed and trips an assertion instead of being
            // retried.
            this.tiler = new Tiler(rand, this.scene);
            NullZoneStylist sty;

            identifyNeutralZones();

            sty = new NullZoneStylist(spatialClient);
            for (int i = 0; i < this.scene.getZones().size(); ++i)
                sty.style(this.scene, this.scene.getZones().get(i));

            fullSpread();
        } catch (RetryException ex) {
            ex.printStackTrace();
            assert false;
        }
    }

}
