/*
 * Map section placer for the overworld generator: it turns the section's local coordinates into
 * map positions by adding baseOffs and records the results in the shared GenData. Every block
 * lookup first passes through the safety check. Mob bans, points of interest and reachable tiles
 * are added to GenData alongside the base placer's own bookkeeping. Room kind and title go to the
 * mapping links of the scene at the section's top-left corner.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import java.util.Map;
import java.util.Random;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.tmx.MapSectionPlacer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.block.Block;

public class OverworldMapSectionPlacer extends MapSectionPlacer {

	public final GenData gendata;
	public final ImportantObject.IPlacementSafetyCheck safety;
	
	public OverworldMapSectionPlacer(Random r, GenData gd, GameMap m, Vec2I base,
			Map<String, Vec2I> labels, Map<String, Vec2I> labelSizes,
			ImportantObject.IPlacementSafetyCheck safety) {
		super(r, m, base, labels, labelSizes);
		gendata = gd;
		this.safety = safety;
	}

	public void setRoomKind(ISceneMappingLinks.RoomKind rk) {
		mappingLinks().roomKind = rk;
	}
	
	public void setTitle(String title) {
		mappingLinks().title = title;
	}
	
	/**
	 * Always uses the scene of local (0, 0), so an object spanning several scenes tags only that
	 * one unless it looks up another index itself.
	 */
	public GenData.WIPSceneMappingLinks mappingLinks() {
		return gendata.getMappingLinks(sceneIndex(0, 0));
	}

	/**
	 * The safety check sees the absolute map position before the block is fetched; for example,
	 * local (1, 1) at base (10, 4) checks (11, 5).
	 */
	@Override
	public Block block(int x, int y) {
		Vec2I pos = baseOffs.add(x, y);
		safety.check(pos);
		return getBlock(map, pos);
	}
	
	public void illegalMobPos(int x, int y) {
		gendata.addIllegalMobPosns(baseOffs.add(x, y));
	}

	public void illegalMobPos(Vec2I pos) { illegalMobPos(pos.x, pos.y); }
	
	/**
	 * Bans mobs from the whole scene containing this tile, whereas illegalMobPos covers a single
	 * tile.
	 */
	public void illegalMobScene(int x, int y) {
		gendata.addIllegalMobScene(baseOffs.add(x, y));
	}
	
	public void illegalMobScene(Vec2I pos) { illegalMobScene(pos.x, pos.y); }

	/**
	 * Label names resolve to local coordinates, which are then offset like any other position.
	 */
	public void labeledIllegalMobPos(String name) {
		illegalMobPos(label(name));
	}
	
	public void labeledIllegalMobScene(String name) {
		illegalMobScene(label(name));
	}
	
	/**
	 * Keeps the base placer's marking and also records the absolute position in gendata.pois;
	 * markReachable does the same for gendata.reachables.
	 */
	@Override
	public void markPointOfInterest(int x, int y) {
		super.markPointOfInterest(x, y);
		gendata.pois.add(baseOffs.add(x, y));
	}

	@Override
	public void markReachable(int i, int j) {
		super.markReachable(i, j);
		gendata.reachables.add(baseOffs.add(i, j));
	}

}
