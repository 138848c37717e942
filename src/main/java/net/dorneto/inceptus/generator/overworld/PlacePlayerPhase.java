/*
 * Sets the map's default scene to a redirect that starts the player in a chosen group. The group
 * is the item puzzle's start room when one exists, or a random group otherwise. The position is
 * the spatial scene's parent exit, shifted by its offset, when spatial generators exist, or the
 * group center otherwise. That position is made local to the scene holding the group's center and
 * offset by 0.5 to sit in the middle of its tile.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.Random;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.spatial.overworld.OverworldScene;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.util.IdUtils;

public class PlacePlayerPhase extends OverworldPhase {

    public PlacePlayerPhase(Random r) {
        super(r);
    }

    protected void runImpl() throws RetryException {
        int roomid;
        if (data.itemPuzzle != null) {
            // The start room's id is used directly as an index into data.groups.
            roomid = data.itemPuzzle.findStart().id;
        }
        else {
            roomid = r.nextInt(data.groups.size());
        }
        Group g = data.groups.get(roomid);
        Vec2I posn;

        if (data.spatialGenerators != null) {
            OverworldScene spatialScene = data.spatialGenerators.get(roomid).getScene();
            assert spatialScene != null && spatialScene.getParentExit() != null;
            Vec2I exitPosn = spatialScene.getParentExit().getPosition(spatialScene);
            // Adding the scene offset turns the exit's scene-local position into map-wide
            // coordinates.
            posn = new Vec2I(exitPosn.x, exitPosn.y).add(spatialScene.getOffset().x, spatialScene.getOffset().y);
        }
        else {
            posn = g.center;
        }
        
        // The scene is chosen from the group center, not from posn, so posn is made local to that
        // scene.
        int scx = g.center.x/data.sceneWidth,
            scy = g.center.y/data.sceneHeight;
        Scene s = data.map.getScene(scx,scy);
        assert(s != null);
        RedirectScene redirect = new RedirectScene("scene:"+IdUtils.stripIdType(data.map.id)+":default",20,
            11,s.id);
        // With posn (45,20), 16x11 scenes and scene (2,1), the redirect lands at (13.5, 9.5).
        redirect.setRedirectPosition(new Vec2D(
                posn.x - scx*data.sceneWidth + 0.5,
                posn.y - scy*data.sceneHeight + 0.5));
        data.map.setDefaultScene(redirect);
    }

    public void render(Graphics2D g) {
    }

}
