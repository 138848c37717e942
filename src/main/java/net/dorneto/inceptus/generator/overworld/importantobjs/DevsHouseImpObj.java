/*
 * Places a derelict house in a town at key level 0 and registers its exit redirect. It also offers
 * a cheat that builds the same house map on demand. The house blueprint takes one exit parameter.
 * konamiCodeCheat fills it with a fixed scene id, applies it under a cheat map id and moves the
 * player into that map's default scene.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.save.SaveMeta;

public class DevsHouseImpObj extends TownObject {

    public DevsHouseImpObj() {
        super("Dev's House", "/tmx/objects/devs-house.json", "redirect");
    }

    @Override
    protected int requiredKeyLevel(GenData data) {
        return 0;
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        super.fixupTiles(placer);

        placer.gendata.makeAuxMapSceneId("devs-house:default");
        putRedirect(placer, "devs-house-exit",
                placer.labeledScene("redirect").id,
                new Vec2D(placer.offsetWithinScene(
                                placer.label("redirect"))).add(0.5,0.5));

        placer.setRoomKind(ISceneMappingLinks.RoomKind.HOUSE);
        placer.setTitle("Derelict House");
    }

    protected static DeferredBlueprint createBlueprint(String map, String redir) {
        DeferredBlueprint bp = TMXMapGenerator.deferBlueprint(
                map, "/tmx/maps/devs-house.json",
                new String[] {"exit:"+redir}, 0);
        return bp;
    }

    /**
     * Does nothing while the story timer option is on. Otherwise the save meta is read, flagged as
     * cheated and written back through setMeta; a world without a save file skips only that flag.
     */
    public static void konamiCodeCheat(GameEngine eng, IWorld world) {
        if (FrontendConfig.getConfig().get(FrontendConfig.BoolOption.STORY_TIMER))
            return;

        if (world.getSaveFile() != null) {
            SaveMeta md = world.getSaveFile().getMeta();
            md.cheated = true;
            world.getSaveFile().setMeta(md);
        }

        LocalPlayer player = eng.getPlayer();
        world.getPlayerData();

        createBlueprint("map:cheat-devs-house",
                "scene:*-overworld-west:devs-house-exit").apply(world);

        world.gotoScene(player, "scene:cheat-devs-house:default");
    }

}
