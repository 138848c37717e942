/*
 * Places the status effect store on any group that fits, since the default key level of -1
 * applies. Touching its teleport block runs the store's teleport script with a deferred interior
 * map. Both of that map's exits, exit0 and exit1, lead back to the redirect one tile below the
 * teleport.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class StatusEffectStoreImpObj extends OverworldObject {

    public StatusEffectStoreImpObj() {
        super("StatusEffectStore", "/tmx/objects/statuseffectstore.json", "teleport");
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        String auxMapId = placer.gendata.makeAuxMapId("statuseffectstore");

        String exitId = putRedirect(placer, "statuseffectstore-exit", placer.labeledScene("teleport").id,
                new Vec2D(placer.offsetWithinScene(placer.label("teleport"))).add(0.5, 1.5));

        placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
                placer.labeledBlock("teleport"),
                "scripts.StatusEffectStoreTeleportScript",
                TMXMapGenerator.deferBlueprint(auxMapId,
                        "/tmx/maps/statuseffectstore.json",
                        new String[] { "exit0:" + exitId, "exit1:" + exitId }, 0L)));
        placer.setRoomKind(ISceneMappingLinks.RoomKind.SHOP);
        placer.setTitle("Status Effect Store");
    }
}
