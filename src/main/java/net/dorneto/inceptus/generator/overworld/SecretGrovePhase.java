/*
 * Hides secret groves in groups that carry an item-puzzle node. For each such group, runImpl tries
 * all four edges of the group's scene. validGrovePos accepts an edge only if every cell on it
 * belongs to the group and is never passable, then picks a random non-corner tree on it.
 * addSecretGrove turns that tree into a secret tree and calls generateGroveScene to build a new
 * linked scene. The tree's loot hook gets the direction and the new scene id. Each new scene is
 * tiled in a fixed order, then filled with a section from GroveRegistry, filtered by the items
 * available at the group's key level.
 */
package net.dorneto.inceptus.generator.overworld;

import assets.Assets;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.mapgen.OverworldMapGenerator;
import net.dorneto.inceptus.generator.tmx.SceneSectionPlacer;
import net.dorneto.inceptus.generator.tmx.TMXMapSection;
import net.dorneto.inceptus.generator.util.BigRockAutotiler;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockConfig;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.Util;

public class SecretGrovePhase extends AbstractPostTerrainPhase {

	public SecretGrovePhase(Random r) {
		super(r);
	}
	
	/**
	 * One scene edge: dir names the side, origin is its first cell in world coordinates, and step
	 * walks along it.
	 */
	private static class Connection {
		public final Direction dir;
		public final Vec2I origin, step;
		public Connection(Direction dir, Vec2I origin, Vec2I step) {
			this.dir = dir;
			this.origin = origin;
			this.step = step;
		}
	}
	
	/**
	 * Adding offset converts world coordinates to scene-local ones, so -offset is the scene's
	 * top-left cell. For example, E starts at local (sceneWidth-1, 0) and steps down the right
	 * column.
	 */
	private Connection[] connections(Vec2I offset) {
		return new Connection[]{
				new Connection(Direction.N,
						new Vec2I(-offset.x, -offset.y),
						new Vec2I(1, 0)),
				new Connection(Direction.E,
						new Vec2I(-offset.x + data.sceneWidth - 1, -offset.y),
						new Vec2I(0, 1)),
				new Connection(Direction.S,
						new Vec2I(-offset.x, -offset.y + data.sceneHeight - 1),
						new Vec2I(1, 0)),
				new Connection(Direction.W,
						new Vec2I(-offset.x, -offset.y),
						new Vec2I(0, 1))
				};
	}
	
	@Override
	protected void runImpl() throws RetryException {
		for (Group g: data.groups) {
			if (data.itemPuzzle.get(g.id) == null)
				continue;
			
			// Every edge tried below belongs to the scene holding the group's centre, so one group
			// can gain up to four groves.
			Vec2I offset = data.getSceneOffset(g.center);
			for (Connection c: connections(offset)) {
				Vec2I grovePos = validGrovePos(offset, g, c);
				if (grovePos == null) continue;
				
				addSecretGrove(g, c, grovePos, c.dir);
			}
		}
	}

	private boolean onScene(Vec2I p, Vec2I off) {
		Vec2I o = p.add(off);
		return o.x >= 0 && o.y >= 0 &&
				o.x < data.sceneWidth &&
				o.y < data.sceneHeight;
	}
	
	/**
	 * Cells within two of both scene borders count as corners; with sceneWidth 20, local (18, 1)
	 * is in the NE corner.
	 */
	private boolean isCorner(Vec2I p, Vec2I off) {
		Vec2I o = p.add(off);
		
		// NW corner?
		if (o.x <= 1 && o.y <= 1) return true;
		// NE corner?
		if (o.x >= data.sceneWidth - 2 && o.y <= 1) return true;
		// SE corner?
		if (o.x >= data.sceneWidth - 2 && o.y >= data.sceneHeight - 2) return true;
		// SW corner?
		if (o.x <= 1 && o.y >= data.sceneHeight - 2) return true;
		
		return false;
	}
	
	private Vec2I validGrovePos(Vec2I offset, Group group, Connection c) {
		List<Vec2I> trees = new ArrayList<>();
		
		Vec2I pos = c.origin;
		// Walks the whole edge until it leaves the scene; a single cell outside the group or a
		// single passable block rejects the edge.
		for (; onScene(pos, offset); pos = pos.add(c.step)) {
			if (!group.xyset.contains(pos)) return null;
			Block b = data.getBlock(pos);
			if (!b.getProperties().isNeverPassable()) return null;
			if (!isCorner(pos, offset) &&
					b.getProperties().id().equals("tree"))
				trees.add(pos);
		}
		// Edges with only corner trees, or no trees at all, get no grove.
		if (trees.size() == 0) return null;
		
		return RandUtil.uniformChoice(r, trees);
	}
	
	private void addSecretGrove(Group grp, Connection conn, Vec2I grovePos,
			Direction dir) {
		BlockRegistry REG = Assets.getInstance().getRegistry(BlockRegistry.class);
		int secret_tree_blockid = ((BlockConfig) REG.get("secret_tree")).getIndex();
		
		Scene s = data.getScene(grovePos);
		Block b = data.getBlock(grovePos);
		b.reset(secret_tree_blockid);
		
		// The cell just past the edge is reduced to scene-local coordinates; it becomes the
		// entrance cell inside the grove scene.
		Vec2I groveEntrance = grovePos.add(dir);
		Vec2I groveEntrance_ = new Vec2I(
				Util.modulo(groveEntrance.x, data.sceneWidth),
				Util.modulo(groveEntrance.y, data.sceneHeight));
		String groveSceneId = generateGroveScene(groveEntrance_, dir, grp, s.id);
		// The tree itself stays a blocked secret tree; the hook only fires when it is looted.
		b.setOnLoot(new ScriptHook(b,
				"scripts.RevealSecretGroveScript", dir, groveSceneId));
	}

	private String generateGroveScene(Vec2I entrance, Direction dir, Group grp, String oldSceneId) {
		Biome biome = data.getBiome(grp);
		
		// The groves counter keeps each grove scene id distinct and must be incremented after use.
		String sceneId = data.map.makeSceneId("grove-"+data.groves);
		data.groves++;
		
		Scene s = new Scene(sceneId, data.sceneWidth, data.sceneHeight);
		s.setPrimaryBiomeId(biome.getBiomeId());
		s.addAppearances(OverworldMapGenerator.getAppearances(data, biome));
		
		// Every side first links back to the grove itself, then the side facing the origin scene
		// is overwritten to lead back there.
		for (Direction d: Direction.CARDINALS)
			s.setSceneLink(d, s.id, true);
		s.setSceneLink(dir.opposite(), oldSceneId, true);
		
		for (int x=0; x<s.getWidth(); x++)
			for (int y=0; y<s.getHeight(); y++)
				FloorTilingPhase.setFloor(s.getBlock(x,y), r, biome);
		
		// Order matters: the border is laid, the entrance is carved through it, and then trees are
		// autotiled before edge blocks are glitched.
		tileTreeBorder(s);
		clearEntrance(s, entrance, dir, biome);
		autotileTrees(s);
		glitchEntranceRow(s, dir);
		
		fillScene(s, grp);
		// Tiling runs a second time so the blocks placed by fillScene are covered too.
		autotileTrees(s);
		data.map.putScene(s);
		return sceneId;
	}
	
	/**
	 * The border is two rows thick at the top and bottom and three columns at the sides, which is
	 * why fillScene places its section at (3, 2).
	 */
	private void tileTreeBorder(Scene s) {
		// Top and bottom rows
		for (int x=0; x<s.getWidth(); x++)
			for (int j=0; j<2; j++) {
				s.getBlock(x, j).reset(102);
				s.getBlock(x, s.getHeight()-1-j).reset(102);
			}
		// Left and right columns
		for (int y=0; y<s.getHeight(); y++)
			for (int i=0; i<3; i++) {
				s.getBlock(i, y).reset(102);
				s.getBlock(s.getWidth()-1-i, y).reset(102);
			}
	}

	/**
	 * Carves four floor cells, starting at the entrance and moving in dir, enough to cross the
	 * border.
	 */
	private void clearEntrance(Scene s, Vec2I entrance, Direction dir,
			Biome biome) {
		Vec2I pos = entrance;
		for (int i=0; i<4; i++) {
			FloorTilingPhase.setFloor(s.getBlock(pos), r, biome);
			pos = pos.add(dir);
		}
	}

	
	private void autotileTrees(Scene s) {
		BigRockAutotiler.tile(s, false);
	}
	
	private void glitchNonfloor(Block b) {
		if (!b.isFloor())
			b.setGlitchedGraphic(true);
	}

	/**
	 * For N or S entries the top and bottom rows are marked; otherwise the left and right columns
	 * are. Floor cells stay unmarked.
	 */
	private void glitchEntranceRow(Scene s, Direction dir) {
		if (dir == Direction.N || dir == Direction.S) {
			for (int x=0; x<s.getWidth(); x++) {
				glitchNonfloor(s.getBlock(x, 0));
				glitchNonfloor(s.getBlock(x, s.getHeight()-1));
			}
		} else {
			for (int y=0; y<s.getHeight(); y++) {
				glitchNonfloor(s.getBlock(0, y));
				glitchNonfloor(s.getBlock(s.getWidth()-1, y));
			}
		}
	}

	/**
	 * Scans the items of levels 0 to level-1 only, so a level of 0 always yields false.
	 */
	private boolean playerHas(String id, int level) {
		for (int i=0; i<level; i++)
			for (GameItem item: data.levels[i].items) {
				if (item == null) continue;
				if (item.id().equals(id)) return true;
			}
		return false;
	}
	
	protected void fillScene(Scene s, Group g) {
		GroveRegistry REG = Assets.getInstance().getRegistry(GroveRegistry.class);
		
		List<TMXMapSection> grvs = new ArrayList<>();
		
		// The key level of the group's puzzle precondition bounds which items count as already
		// owned.
		int level = data.itemPuzzle.get(g.id).getPrecond().getKeyLevel();
		
		for (String path: REG.assets()) {
			TMXMapSection gr = new TMXMapSection(path);
			String item = gr.properties().optString("requiresItem");
			// Sections without a requiresItem property pass; the others pass only if playerHas
			// finds that item.
			if (item != null && !playerHas(item, level))
				continue;
			
			grvs.add(gr);
		}
		
		TMXMapSection grv = RandUtil.uniformChoice(r, grvs);
		grv.place(new SceneSectionPlacer(r, s, new Vec2I(3, 2)));
		
		System.out.println("Placed grove "+grv.path() + " in group "+g.id+" at key level "+level);
	}
	
}
