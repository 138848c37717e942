/*
 * Groups the mutable state that dungeon generation hands between its steps: door positions and
 * large-room cycle directions keyed by int, the biome, the spawner and the params, the map, the
 * cave manager, warps by name, the design, symbol mappings, item values and config. All fields are
 * public. Several start as null, so a reader sees null until some step assigns them.
 */
package net.dorneto.inceptus.generator.dungeon;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.MonsterSpawner;
import net.dorneto.inceptus.generator.mapgen.CaveManager;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.json.JSON;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Symbol;
import net.dorneto.metazelda.util.IntMap;

public class ExtraData {
	public static class SEDoorPosns {
		public int s, e;
	}
	public IntMap<SEDoorPosns> doorPositions = new IntMap<SEDoorPosns>();
	public Biome biome;
	public MonsterSpawner spawner;
	public DungeonMapGenerator.Params params;
	public IntMap<Direction> largeRoomCycle =
		new IntMap<Direction>();
	public Symbol equipmentSymbol = null;
	public boolean sokobanDone = false;
	public GameMap map = null;
	public CaveManager caveManager = null;
	/**
	 * LinkedHashMap keeps the warps in insertion order when they are iterated.
	 */
	public Map<String,ISceneMappingLinks.WarpInfo> warps = new LinkedHashMap<String,ISceneMappingLinks.WarpInfo>();
	public IDungeon design = null;
	public Map<Symbol,RoomLinkKind> symbolMapping;
	public Map<String,Integer> itemValues;
	public JSON config;
}
