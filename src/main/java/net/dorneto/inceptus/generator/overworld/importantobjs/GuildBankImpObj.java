/*
 * Places the bank building as a key-gated object whose key level is the JSON integer. Its fixup
 * links the teleport label to the bank's aux map, builds that map at once by applying its
 * blueprint to the world, and tags the scene as a boss room. It also registers a redirect named
 * dungeon<levelNum>-exit, so that scene id leads into the bank map's dungeon-exit scene.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;

public class GuildBankImpObj extends OverworldObject {

	private int levelNum;

	public GuildBankImpObj(JSON _json) {
		super("The Guild LLC", "/tmx/objects/guildbank.json", "teleport");
		this.levelNum = _json.asInt();
	}

	@Override
	protected int requiredKeyLevel(GenData gd) {
		return levelNum;
	}
	
	@Override
	protected void fixupTiles(OverworldMapSectionPlacer placer) {
		String mapId = placer.gendata.makeAuxMapId("guildbank");
		String auxMapId = placer.gendata.makeAuxMapSceneId("guildbank:default");
		
		// Arrivals through this exit land at the centre of the tile one below the teleport.
		String exitId = putRedirect(placer, "guildbank-exit",
				placer.labeledScene("teleport").id,
				new Vec2D(placer.offsetWithinScene(placer.label("teleport"))).add(0.5, 1.5));
		placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
				placer.labeledBlock("teleport"), "scripts.TeleportScript", auxMapId));
		
		placer.setRoomKind(ISceneMappingLinks.RoomKind.BOSS);
		placer.setTitle("The Guild LLC");

		DeferredBlueprint bp = createBlueprint(mapId, exitId);
		// Unlike the other buildings, the blueprint is applied to the world during fixup rather
		// than handed to the teleport hook.
		bp.apply(placer.gendata.world);

		String leaveId = placer.gendata.makeAuxMapSceneId("guildbank:dungeon-exit");
		// This scene id comes from the map's makeSceneId, and its target is a scene inside the
		// bank aux map rather than an overworld position.
		RedirectScene scene = new RedirectScene(placer.map.makeSceneId("dungeon"+levelNum+"-exit"),
				20, 11, leaveId);
		placer.map.putScene(scene);
	}

	/**
	 * Passes exitId as the blueprint's exit parameter, with a final argument of 0.
	 */
	protected static DeferredBlueprint createBlueprint(String mapId, String exitId) {
		return TMXMapGenerator.deferBlueprint(
				mapId, "/tmx/maps/guildbank.json",
				new String[] { "exit:"+exitId }, 0);
	}
	
}
