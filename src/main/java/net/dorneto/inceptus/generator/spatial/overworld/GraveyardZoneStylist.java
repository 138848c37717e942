/*
 * Lays out a graveyard in a zone's safe internal box, with rows three cells apart, columns two or
 * three apart, and alternate rows shifted by a random 0 to 3. Each grid cell becomes block id 38
 * or 37 at even odds, and block id 69 is written just below it. Only id 38 cells get contents: a
 * loot script, a hole script, or a tomb whose loot script is attached once CaveManager places a
 * cave for it. Nothing is written unless every block in the box is overwritable.
 */
package net.dorneto.inceptus.generator.spatial.overworld;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.mapgen.CaveManager;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.spatial.ILennaSpatialClient;
import net.dorneto.inceptus.generator.spatial.LennaZoneStylist;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.Zone;

public class GraveyardZoneStylist extends LennaZoneStylist {

    public GraveyardZoneStylist(ILennaSpatialClient client) {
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

    @Override
    public void styleImpl(IScene scene, Zone zone) throws RetryException {
        int xrandom = rand.nextInt(4);

        // Horizontal spacing of 2 or 3 blocks
        int xindent = rand.nextInt(2)+2;

        boolean xstagger = rand.nextBoolean();

        Rect2I spaceForGraves = zone.getSafeInternalBox();
        if (spaceForGraves == null)
            return;

        // Give up unless every block in this rect is overwritable
        for (int x = spaceForGraves.x;
                x < spaceForGraves.right();
                x++)
        {
        for (int y = spaceForGraves.y;
                y < spaceForGraves.bottom();
                y++)
        {
            Block block = getBlock(scene,new Vec2I(x,y));
            // A single block that cannot be overwritten aborts the whole zone before anything is
            // written.
            if (!block.getProperties().isOverwritable())
                return;
        }
        }

        // The condition keeps y+1, where ppos is written, under bottomRight().y.
        for (int y = spaceForGraves.topLeft().y;
                y+1 < spaceForGraves.bottomRight().y;
                y += 3)
        {
            for (int x = spaceForGraves.topLeft().x +
                            (xstagger ? xrandom : 0);
                    x < spaceForGraves.bottomRight().x;
                    x += xindent)
            {
                Vec2I gravePos = new Vec2I(x,y);
                // Only id 38 cells receive contents; id 37 cells get none.
                if (rand.nextBoolean()) {
                    // Grave
                    resetBlock(scene, gravePos, 38);
                    setGraveContents(scene, gravePos);
                } else {
                    resetBlock(scene, gravePos, 37);
                }
                Vec2I ppos = gravePos.add(0,1);
                resetBlock(scene, ppos, 69);
            }
            xstagger = !xstagger;
        }

    }

    /**
     * Gives a grave loot (8 in 10), a hole (1 in 10) or a tomb (1 in 10).
     */
    protected void setGraveContents(IScene scene, Vec2I pos) {
        int roll = rand.nextInt(10);
        if (roll < 8)
            setGraveLoot(scene, pos);
        else if (roll < 9)
            setGraveHole(scene, pos);
        else
            setGraveTomb(scene, pos);
    }

    protected void setGraveLoot(IScene scene, Vec2I pos) {
        Block block = getBlock(this.scene, pos);

        // The hook runs the configured graveLoot script with the extra argument "grave".
        block.setOnLoot(new ScriptHook(block,
                data.config.get("scripts").getString("graveLoot"), "grave"));
    }

    protected void setGraveHole(IScene scene, Vec2I pos) {
        Block block = getBlock(this.scene, pos);

        block.setOnLoot(new ScriptHook(block,
                data.config.get("scripts").getString("graveHole")));
    }

    protected void setGraveTomb(
            IScene scene, Vec2I pos)
    {
        final Block block = getBlock(this.scene, pos);

        OverworldScene scene_ = (OverworldScene)scene;
        CaveManager cave = data.caveManager;
        // gpos is the grave in global grid coordinates, built from the scene's offset.
        Vec2I gpos = scene_.getOffset().add(pos.x, pos.y);
        Scene tombScene = data.getScene(gpos);
        Vec2I tombScenePos = data.getSceneOffset(gpos);
        
        // The group at this cell picks the item-puzzle entry whose precondition fixes the key
        // level.
        int groupOffset = data.getGroupPosns().get(gpos.x,gpos.y);
        
        Vec2I depositPos = gpos.add(tombScenePos.x, tombScenePos.y);
        int keyLevel = data.itemPuzzle.get(groupOffset).getPrecond().getKeyLevel();
        List<String> playerHas = new ArrayList<String>();
        // playerHas lists the item-key ids of levels 0 through keyLevel, skipping levels without a
        // key and stopping at the last level.
        for (int i = 0; i <= keyLevel && i < data.levels.length; ++i) {
            if (data.levels[i].itemKey() != null) {
                playerHas.add(data.levels[i].itemKey().id());
            }
        }
        // The level index is clamped to the last level; for example, keyLevel 10 with 6 levels
        // uses levels[5].
        final GameItem eqKey = data.levels[Math.min(keyLevel, data.levels.length-1)].itemKey();
        assert eqKey != null;
        // Difficulty rises linearly to 1 at key level 8: level 3 gives 0.375, and level 12 is
        // capped at 1.0.
        double difficulty = keyLevel / 8.0;
        if (difficulty > 1.0)
            difficulty = 1.0;

        // These CaveManager fields are shared and set just before each request, so each tomb
        // overwrites the previous tomb's values.
        cave.keyLevel = keyLevel;
        cave.playerHas = playerHas;
        cave.eqKey = eqKey;
        cave.difficulty = difficulty;

        // The grave has no loot hook until the callback runs; it then gets the graveTomb script
        // along with the placed blueprint and the requested scene id.
        cave.requestCaveTeleport(tombScene, depositPos,
                110,
            false, new CaveManager.ICallback() {
                @Override
                public void placed(
                        Scene s, Vec2I p, int i,
                        DeferredBlueprint bp,
                        String requestedSceneId)
                {
                    block.setOnLoot(new ScriptHook(block,
                        data.config.get("scripts").getString(
                                "graveTomb"), bp, requestedSceneId));
                }
            });
    }
}
