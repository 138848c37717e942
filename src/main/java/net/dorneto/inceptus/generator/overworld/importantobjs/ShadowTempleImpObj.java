/*
 * Places the shadow temple as a town whose teleport block generates the temple interior and moves
 * the player to its default scene. The return redirect, one tile below the teleport, is passed to
 * the interior blueprint as its exit, and the room is tagged as a church.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class ShadowTempleImpObj extends TownObject {

    public ShadowTempleImpObj() {
        super("Shadow Temple", "/tmx/objects/shadow-temple.json", "teleport");
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        super.fixupTiles(placer);

        String auxAuxMapId = placer.gendata.makeAuxMapId("shadow-temple");
        String auxAuxMapSceneId = placer.gendata.makeAuxMapSceneId("shadow-temple:default");

        // The returned index is what the interior uses under "exit:" to come back here.
        String stExitIndex = putRedirect(placer, "shadow-temple-exit", placer.labeledScene("teleport").id,
                new Vec2D(placer.offsetWithinScene(placer.label("teleport"))).add(0.5, 1.5) );

        DeferredBlueprint stBlueprint = TMXMapGenerator.deferBlueprint(
                auxAuxMapId,
                "/tmx/maps/shadow-temple.json",
                new String[] {"exit:" + stExitIndex},
                0L);

        placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
                placer.labeledBlock("teleport"),
                "scripts.GenerateTeleportScript",
                stBlueprint, auxAuxMapSceneId));

        placer.setRoomKind(ISceneMappingLinks.RoomKind.CHURCH);
        placer.setTitle("Shadow Temple");
    }
}
