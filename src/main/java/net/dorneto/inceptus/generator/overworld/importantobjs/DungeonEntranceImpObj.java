/*
 * Places a dungeon entrance: a 3×2 block of tiles whose block types come from the level's theme
 * config, then wires it up. The level number read from JSON picks the entry in gendata.levels,
 * offset by lowestDungeon, that supplies both the tiles and the key item and prize.
 * ImportantObject.place first runs the section's place, which reads the tiles. It then runs
 * fixupTiles, which adds the teleport hook on the bottom centre tile, exit redirects landing one
 * tile below it, and the room's mapping data.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import assets.Assets;

import java.util.Map;
import java.util.Random;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.TowerGamePlanner;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.generator.overworld.OverworldPhase;
import net.dorneto.inceptus.generator.tmx.IMapSection;
import net.dorneto.inceptus.generator.tmx.IMapSectionPlacer;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockConfig;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;

public class DungeonEntranceImpObj extends OverworldObject {
	
	/**
	 * Fixed 3×2 layout built in code rather than loaded from a TMX resource; it has no labels, so
	 * every label getter returns null.
	 */
	public class DungeonMapSection implements IMapSection {
		@Override
		public int getWidth() { return 3; }
		@Override
		public int getHeight() { return 2; }
		@Override
		public void place(IMapSectionPlacer _placer) {
			// Tiles are laid out row-major: indices 0–2 fill the top row and 3–5 the bottom row,
			// so the theme's dungeonEntranceTiles array needs at least six entries.
			int[] tiles = dungeonTiles(_placer);
			_placer.block(0, 0).reset(tiles[0]);
			_placer.block(1, 0).reset(tiles[1]);
			_placer.block(2, 0).reset(tiles[2]);
			_placer.block(0, 1).reset(tiles[3]);
			_placer.block(1, 1).reset(tiles[4]);
			_placer.block(2, 1).reset(tiles[5]);
		}
		@Override
		public Map<String, Vec2I> getLabels() { return null; }
		@Override
		public Map<String, Vec2I> getLabelSizes() { return null; }

		@Override
		public Vec2I getLabel(String _name) { return null; }
	}
	
	public DungeonEntranceImpObj(JSON _json) {
		// The inner section needs this outer instance, which is not available until super returns,
		// so null is passed here and the field is set just after.
		super("Dungeon", null);
		section = new DungeonMapSection();
		levelNum = _json.asInt();
	}

	protected int levelNum;
	protected TowerGamePlanner.Level level;
	
	public int getLevel() { return levelNum; }

	@Override
	protected int requiredKeyLevel(GenData gd) {
		if (levelNum == 7) return 8;
		return levelNum;
	}
	
	/**
	 * Resolves each block name in the theme's dungeonEntranceTiles list to its registry index. It
	 * looks the level up itself because it runs during placeTiles, before fixupTiles has set the
	 * level field. The placer must be an OverworldMapSectionPlacer, or the cast throws.
	 */
	protected int[] dungeonTiles(IMapSectionPlacer _placer) {
		assert _placer instanceof OverworldMapSectionPlacer;
		OverworldMapSectionPlacer placer = (OverworldMapSectionPlacer)_placer;

		String[] tiles = placer.gendata.levels[levelNum-placer.gendata.lowestDungeon].theme.config().getArray(
				JSON.cString, "dungeonEntranceTiles");
		
		BlockRegistry reg = Assets.getInstance().getRegistry(BlockRegistry.class);
		int[] result = new int[tiles.length]; 
		for (int i = 0; i < tiles.length; ++i) {
			BlockConfig b = reg.get(tiles[i]);
			result[i] = b.getIndex();
		}
		return result;
	}
	
	@Override
	protected void fixupTiles(OverworldMapSectionPlacer placer) {
		// Levels are stored from lowestDungeon upward, so levelNum 3 with lowestDungeon 1 reads
		// index 2.
		level = placer.gendata.levels[levelNum-placer.gendata.lowestDungeon];

		String auxMapId = placer.gendata.makeAuxMapSceneId(
				"dungeon"+Integer.toString(levelNum)+":default");
		
		// Touching the bottom centre tile sends the player to the default scene of this level's
		// dungeon aux map.
		placer.block(1, 1).setOnPlayerTouch(new ScriptHook(placer.block(1, 1),
				"scripts.TeleportScript", auxMapId));

		// (1, 2) is the tile just below the 3×2 section, where both exit redirects put the player,
		// so mobs are kept off it.
		placer.illegalMobPos(1, 2);
		
		Vec2I offs = placer.offsetWithinScene(1, 2);

		// Two exit redirects target the centre of that same tile: this one is named by level
		// number, the next by the key item's id.
		String sceneId = placer.gendata.makeSceneId("dungeon"+Integer.toString(levelNum)+"-exit");
		RedirectScene scene = new RedirectScene(sceneId, 20, 11, placer.scene(1, 2).id);
		scene.setRedirectPosition(new Vec2D(offs.x+0.5,offs.y+0.5));
		placer.map.putScene(scene);

		GameItem itm = level.itemKey();
		String dungeonSceneId = placer.gendata.makeSceneId("dungeon"+itm.id()+"-exit");
		RedirectScene dungeonScene = new RedirectScene(dungeonSceneId, 20, 11, placer.scene(1, 2).id);
		dungeonScene.setRedirectPosition(new Vec2D(offs.x+0.5,offs.y+0.5));
		placer.map.putScene(dungeonScene);
		
		placer.markPointOfInterest(1, 1);
		
		// Mapping data goes on the scene holding the entrance tile (1, 1); levelNum 0 gets the
		// title "Level 1".
		GenData.WIPSceneMappingLinks msml = placer.gendata.getMappingLinks(placer.sceneIndex(1, 1));
		msml.roomKind = ISceneMappingLinks.RoomKind.BOSS;
		msml.freebie = true;
		msml.dungeonInfo = new ISceneMappingLinks.DungeonInfo(levelNum, auxMapId,
				level.itemKey().id(), level.prize().id());
		msml.title = "Level "+(levelNum+1);
		
		Block b = placer.block(0, 0);
		b.setOnSceneLoad(new ScriptHook(b, "scripts.story.DungeonExterior",
				levelNum));

		// For this key item, every tile except the entrance at (1, 1) is drawn glitched.
		if (itm.id().equals("MISSINGLASSES")) {
			placer.block(0, 0).setGlitchedGraphic(true);
			placer.block(1, 0).setGlitchedGraphic(true);
			placer.block(2, 0).setGlitchedGraphic(true);
			placer.block(0, 1).setGlitchedGraphic(true);
			placer.block(2, 1).setGlitchedGraphic(true);
		}

		// Only the first level places a bicycle pickup on the arrival tile below the entrance.
		if (levelNum == 0) {
			String id = placer.scene(1, 2).makeMobId();
			PickupMob pickup = new PickupMob(id, ItemRegistry.generate("BICYCLE"));
			pickup.setPosition(new Vec2D(offs.x+0.5, offs.y+0.5));
			placer.scene(1, 2).addMob(pickup);
		}
	}

	@Override
	public Group chooseArea(GenData gd, Random r) throws OverworldPhase.RetryException {
		if (levelNum != 7) return null;
		return super.chooseArea(gd, r);
	}

}
