/*
 * Places a house building whose teleport tile leads to an aux map generated on demand. Fixup
 * registers an exit redirect to the centre of the tile one below the teleport label and defers the
 * house blueprint with that exit id as its exit parameter. It then gives the teleport tile a touch
 * hook carrying the blueprint and the target scene, and tags the scene as a house with its title.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class HammysHouseImpObj extends OverworldObject {

	public HammysHouseImpObj() {
		super("Hammy's House", "/tmx/objects/hammys-house.json", "teleport");
	}
	
	@Override
	protected void fixupTiles(OverworldMapSectionPlacer placer) {
		String mapId = placer.gendata.makeAuxMapId("hammys-house");
		String auxMapId = placer.gendata.makeAuxMapSceneId("hammys-house:default");
		
		String exitId = putRedirect(placer, "hammys-house-exit",
				placer.labeledScene("teleport").id,
				new Vec2D(placer.offsetWithinScene(placer.label("teleport"))).add(0.5, 1.5));
		DeferredBlueprint bp = TMXMapGenerator.deferBlueprint(
				mapId, "/tmx/maps/hammys-house.json",
				new String[] { "exit:"+exitId }, 0);
		
		placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
				placer.labeledBlock("teleport"), "scripts.GenerateTeleportScript",
				bp, auxMapId));
		
		placer.setRoomKind(ISceneMappingLinks.RoomKind.HOUSE);
		placer.setTitle("Hammy's House");
	}
	
}
