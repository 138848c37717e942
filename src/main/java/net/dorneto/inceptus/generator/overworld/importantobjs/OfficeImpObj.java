/*
 * Places an office building whose interior is generated on demand. Fixup registers an exit
 * redirect to the centre of the tile one below the teleport label and defers the office blueprint
 * with that exit id. It attaches a touch hook to the teleport tile carrying the blueprint and the
 * interior's default scene. It calls no superclass fixup, and it tags the scene as a house titled
 * "An Office".
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class OfficeImpObj extends OverworldObject {
	
	public OfficeImpObj() {
		super("Office", "/tmx/objects/office.json", "teleport");
	}
	
	@Override
	protected void fixupTiles(OverworldMapSectionPlacer placer) {
		String mapId = placer.gendata.makeAuxMapId("office");
		String auxMapId = placer.gendata.makeAuxMapSceneId("office:default");

		String exitId = putRedirect(placer, "office-exit",
				placer.labeledScene("teleport").id,
				new Vec2D(placer.offsetWithinScene(placer.label("teleport"))).add(0.5, 1.5));
		DeferredBlueprint bp = TMXMapGenerator.deferBlueprint(
				mapId, "/tmx/maps/office.json",
				new String[] { "exit:"+exitId }, 0);

		placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
				placer.labeledBlock("teleport"), "scripts.GenerateTeleportScript",
				bp, auxMapId));
		
		placer.setRoomKind(ISceneMappingLinks.RoomKind.HOUSE);
		placer.setTitle("An Office");
	}

}
