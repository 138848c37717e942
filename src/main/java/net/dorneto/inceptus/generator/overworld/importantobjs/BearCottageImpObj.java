/*
 * Places the bears' cottage on the overworld and links its teleport block to a deferred cottage
 * map. An exit redirect is registered first and its id becomes the map's exit parameter. Then the
 * block's touch hook runs the teleport script into the cottage's default scene.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class BearCottageImpObj extends OverworldObject {

    public BearCottageImpObj() {
        super("BearCottage", "/tmx/objects/bear-cottage.json", "teleport");
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        String cmap_id = placer.gendata.makeAuxMapId("bear-cottage");
        String ccot_scene = placer.gendata.makeAuxMapSceneId("bear-cottage:default");
        // putRedirect must run before the hook is built, because its returned id is embedded in
        // the blueprint's exit parameter.
        String ccot_redir = putRedirect(placer, "bear-cottage-exit",
                placer.labeledScene("teleport").id,
                new Vec2D(placer.offsetWithinScene(
                                placer.label("teleport"))).add(0.5,1.5));

        placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
                        placer.labeledBlock("teleport"),
                        "scripts.GenerateTeleportScript",
                        TMXMapGenerator.deferBlueprint(
                            cmap_id,
                            "/tmx/maps/bear-cottage.json",
                            new String[] {"exit:"+ccot_redir},0),
                        ccot_scene));

        placer.setRoomKind(ISceneMappingLinks.RoomKind.HOUSE);
        placer.setTitle("3 Bears' Cottage");
    }

}
