/*
 * Builds the cave town building. After the town fixup, it adds an exit redirect back to the tile
 * below the teleport label. It then defers the cave's aux map blueprint, passing that exit id, and
 * gives the teleport tile a touch hook that hands both the blueprint and the target scene to the
 * generating teleport script. Last, the scene is tagged as an elder cave with its title.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class ElderCaveImpObj extends TownObject {

	public ElderCaveImpObj() {
		super("Elder's Cave", "/tmx/objects/elder-cave.json", "teleport");
	}
	
	@Override
	protected void fixupTiles(OverworldMapSectionPlacer placer) {
		super.fixupTiles(placer);

		String mapId = placer.gendata.makeAuxMapId("elder-cave");
		String auxMapId = placer.gendata.makeAuxMapSceneId("elder-cave:default");
		
		// The (0.5, 1.5) offset puts the return point at the centre of the tile one below the
		// teleport.
		String exitId = putRedirect(placer, "elder-cave-exit",
				placer.labeledScene("teleport").id,
				new Vec2D(placer.offsetWithinScene(placer.label("teleport"))).add(0.5, 1.5));
		DeferredBlueprint bp = TMXMapGenerator.deferBlueprint(
				mapId, "/tmx/maps/elder-cave.json",
				new String[] { "exit:"+exitId }, 0);

		placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
				placer.labeledBlock("teleport"), "scripts.GenerateTeleportScript",
				bp, auxMapId));
		
		placer.setRoomKind(ISceneMappingLinks.RoomKind.ELDER_CAVE);
		placer.setTitle("Elder's Cave");
	}

}
