/*
 * Places the library town building. After the town fixup, it wires the teleport label to a
 * deferred library blueprint whose exit returns to the tile below the teleport. It gives the sign
 * label an interact hook that shows the world name followed by " Library" in a dialog, then tags
 * the scene as a library with its title.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class LibraryImpObj extends TownObject {

	public LibraryImpObj() {
		// Both labels must exist in the TMX resource, since fixup looks each one up.
		super("Library", "/tmx/objects/library.json", "teleport", "sign");
	}

	@Override
	protected void fixupTiles(OverworldMapSectionPlacer placer) {
		super.fixupTiles(placer);

		String mapId = placer.gendata.makeAuxMapId("library");
		String auxMapId = placer.gendata.makeAuxMapSceneId("library:default");

		String exitId = putRedirect(placer, "library-exit",
				placer.labeledScene("teleport").id,
				new Vec2D(placer.offsetWithinScene(placer.label("teleport"))).add(0.5, 1.5));
		DeferredBlueprint bp = TMXMapGenerator.deferBlueprint(
				mapId, "/tmx/maps/library.json",
				new String[] { "exit:"+exitId }, 0);

		placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
				placer.labeledBlock("teleport"), "scripts.GenerateTeleportScript",
				bp, auxMapId));
		placer.labeledBlock("sign").setOnPlayerInteract(
				new ScriptHook(placer.labeledBlock("sign"), "scripts.DialogScript",
				placer.gendata.worldName+" Library"));
		
		placer.setRoomKind(ISceneMappingLinks.RoomKind.LIBRARY);
		placer.setTitle("Library");
	}
	
}
