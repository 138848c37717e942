/*
 * Places a staggered grid of block id 37 cells inside a zone's safe internal box, and gives each
 * one an NPC running scripts.misc.Permafire, skipping cells near teleports. Zone positions are
 * local to an OverworldScene; getBlock and the mob placement add the scene's bounds to reach the
 * shared GenData grid.
 */
package net.dorneto.inceptus.generator.spatial.overworld;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.spatial.ILennaSpatialClient;
import net.dorneto.inceptus.generator.spatial.LennaZoneStylist;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.Zone;

public class GlitchZoneStylist extends LennaZoneStylist {

    public GlitchZoneStylist(ILennaSpatialClient client) {
        super(client);
        data = ((OverworldSpatialClient)client).getData();
    }

    private GenData data;

    /**
     * Adds the scene's bounds offset to turn a scene-local position into GenData coordinates.
     */
    protected Block getBlock(IScene scene, Vec2I pos) {
        OverworldScene s = (OverworldScene)scene;
        return s.data.getBlock(
                pos.x + s.bounds.x,
                pos.y + s.bounds.y);
    }

    protected void resetBlock(IScene scene, Vec2I pos, int id) {
        Block block = getBlock(scene, pos);
        block.reset(id);
    }

    private boolean nearTeleport(IScene scene, Vec2I pos) {
        // Checks the 5 by 5 square centred on pos, which is every cell within two steps in both x
        // and y.
        for (int dx = -2; dx <= 2; ++dx)
            for (int dy = -2; dy <= 2; ++dy)
                if (scene.isTeleport(pos.add(dx, dy)))
                    return true;
        return false;
    }

    @Override
    public void styleImpl(IScene scene, Zone zone) throws RetryException {
        // Start shift for staggered rows, from 0 to 3.
        int xrandom = rand.nextInt(4);

        // Horizontal spacing of 2 or 3 blocks
        int xindent = rand.nextInt(2)+2;

        boolean xstagger = rand.nextBoolean();

        Rect2I spaceForGlitch = zone.getSafeInternalBox();
        // A zone without a safe internal box is left unstyled.
        if (spaceForGlitch == null)
            return;

        // Rows sit three cells apart, and a row is used only while y+1 is below the bottom edge; a
        // box from y 2 to y 9 gets rows 2 and 5.
        for (int y = spaceForGlitch.topLeft().y;
                y+1 < spaceForGlitch.bottomRight().y;
                y += 3)
        {
            for (int x = spaceForGlitch.topLeft().x +
                            (xstagger ? xrandom : 0);
                    x < spaceForGlitch.bottomRight().x;
                    x += xindent)
            {
                Vec2I glitchpos = new Vec2I(x,y);
                // A fire burns the cells beside it too, so none stands within two cells of a door:
                // the cell a way out puts the player on stays unburnt.
                if (nearTeleport(scene, glitchpos))
                    continue;
                resetBlock(scene, glitchpos, 37);
                OverworldScene s = (OverworldScene)scene;
                Vec2I gpos = new Vec2I(glitchpos.x + s.bounds.x,
                        glitchpos.y + s.bounds.y);
                Scene glitchScene = s.data.getScene(gpos);

                NPCMob mob = new NPCMob(glitchScene.makeMobId());
                // The mob goes at the cell's global position plus the scene offset that GenData
                // reports for it, shifted half a cell in x.
                mob.setPosition(
                    gpos.add(s.data.getSceneOffset(gpos))
                        .toVec2D().add(0.5,0));
                glitchScene.addMob(mob);
                mob.setScript(new ScriptHook(mob, "scripts.misc.Permafire"));
            }
            // Alternate rows start shifted by xrandom.
            xstagger = !xstagger;
        }

    }

}
