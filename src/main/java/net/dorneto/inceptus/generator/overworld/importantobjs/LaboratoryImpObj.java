/*
 * Places a key-gated laboratory whose key level is the JSON integer. Fixup hooks the teleport
 * label to the laboratory aux map, bars mobs from that whole scene, registers a laboratory-exit
 * redirect, and builds the aux map at once with putBlueprint using that exit id. It also tags the
 * scene at local (1, 1) as a top-secret house and sets a chaos modifier for its group.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;

public class LaboratoryImpObj extends OverworldObject {

	private int keyLevel;

	public LaboratoryImpObj(JSON _json) {
		super("Laboratory", "/tmx/objects/laboratory.json", "teleport");
		this.keyLevel = _json.asInt();
	}

	@Override
	protected int requiredKeyLevel(GenData gd) {
		return keyLevel;
	}
	
	@Override
	protected void fixupTiles(OverworldMapSectionPlacer placer) {
		String auxMapId = placer.gendata.makeAuxMapSceneId("laboratory:default");

		Vec2I teleportBlock = placer.label("teleport");
		placer.block(teleportBlock).setOnPlayerTouch(new ScriptHook(
				placer.block(teleportBlock), "scripts.TeleportScript", auxMapId));
		
		// Bans mobs from the whole scene containing the teleport, not just one tile.
		placer.illegalMobScene(teleportBlock);

		Vec2I offs = placer.offsetWithinScene(teleportBlock);

		String sceneId = placer.gendata.makeSceneId("laboratory-exit");
		// The exit targets the teleport's scene, one tile below the teleport.
		RedirectScene scene = new RedirectScene(sceneId, 20, 11, placer.scene(teleportBlock).id);
		scene.setRedirectPosition(new Vec2D(offs.x+0.5,offs.y+1.5));
		placer.map.putScene(scene);
		
		// Mapping data is taken from the scene at local (1, 1), not looked up through the teleport
		// label.
		GenData.WIPSceneMappingLinks msml = placer.gendata.getMappingLinks(placer.sceneIndex(1, 1));
		msml.roomKind = ISceneMappingLinks.RoomKind.HOUSE;
		msml.title = "TOP SECRET";
		
		// The group is found by looking up the placer's base offset in getGroupPosns, and its
		// chaos modifier is set to 0.1.
		placer.gendata.chaosModifiers.put(placer.gendata.getGroupPosns().get(placer.baseOffs), 0.1);

		TMXMapGenerator.putBlueprint(placer.gendata.world,
				placer.gendata.makeAuxMapId("laboratory"),
				"/tmx/maps/laboratory.json",
				new String[] { "exit:"+sceneId }, 0);
	}
	
}
