package net.dorneto.inceptus.generator.dungeon;

import assets.Assets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.mapgen.CaveManager;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.generator.scenegen.EmptyRoomGenerator;
import net.dorneto.inceptus.generator.spatial.dungeon.DungeonBlockMapping;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.RetryException;

/**
 * Generates the scene of one dungeon room: walls, a room style, the doors to the linked rooms,
 * the room's item and its monsters. The links come from the design room's edges
 * (prepareFromDesign). A RetryException from any step starts the room again from blank walls.
 */
public class DungeonRoomGenerator extends EmptyRoomGenerator {

	/**
	 * Offset of the dungeon entrance along its side. The entrance cell is then x = 10, the middle
	 * of a 20-wide room, where the map's default redirect (10, 10) puts the arriving player.
	 */
	private static final int ENTRY_OFFSET = 9;

	/** Takes a scene id; used for the ladders leading out of the dungeon. */
	private static final String TELEPORT_SCRIPT = "scripts.TeleportScript";

	protected Room room;
	protected ExtraData extraData;
	protected DungeonMapGenerator.Params params;
	/**
	 * True when the room's doors shut behind the player until its monsters are dead.
	 */
	protected boolean mobLocked = false;
	/** The directions that have a link (a live view of the link table). */
	protected Set<Direction> linkedEdges;
	/** The style chosen by decorate, or null when the room was not decorated with one. */
	public IRoomStyle roomStyle;

	private final EnumMap<Direction, RoomLinkKind> links =
		new EnumMap<Direction, RoomLinkKind>(Direction.class);
	/** The linked design room on each side. */
	private final Map<Direction, Room> neighbours = new EnumMap<Direction, Room>(Direction.class);
	private final Set<Direction> puzzleLocked = EnumSet.noneOf(Direction.class);
	private boolean roofEntrance = false;
	private boolean bossParent = false;

	public DungeonRoomGenerator(Random rand, ExtraData extra, Room room) {
		super(rand);
		this.room = room;
		this.extraData = extra;
		this.params = extra.params;
		this.linkedEdges = links.keySet();
	}

	/**
	 * One link per design edge, in the direction of the linked room. An edge's symbol picks the
	 * link kind through extra.symbolMapping; edges without one are NORMAL. The start room also
	 * gets the dungeon entrance on its south side.
	 */
	public void prepareFromDesign(IDungeon design, Room room, ExtraData extra) {
		this.room = room;
		this.extraData = extra;
		this.params = extra.params;
		links.clear();
		neighbours.clear();
		for (Edge edge: room.getEdges()) {
			Room target = design.get(edge.getTargetRoomId());
			Direction dir = room.getCenter().getDirectionTo(target.getCenter());
			neighbours.put(dir, target);
			RoomLinkKind kind = null;
			if (edge.hasSymbol())
				kind = extra.symbolMapping.get(edge.getSymbol());
			setLink(dir, kind != null ? kind : RoomLinkKind.NORMAL);
		}
		if (room.isStart())
			setLink(Direction.S, RoomLinkKind.DUNGEON_ENTRY);
	}

	public void setRoofEntrance(boolean roofEntrance) {
		this.roofEntrance = roofEntrance;
	}

	public boolean isRoofEntrance() {
		return roofEntrance;
	}

	/**
	 * The room just before the boss never shuts its doors on the player.
	 */
	public void setBossParent(boolean bossParent) {
		this.bossParent = bossParent;
	}

	/**
	 * The roof entrance hosts the second way in and out of the map when the blueprint gives one
	 * (a cave with two entrances).
	 */
	public boolean isAltExit() {
		return roofEntrance && params.altExit != null;
	}

	/**
	 * Null: the room plays the dungeon's music.
	 */
	public String getMusic() {
		return null;
	}

	public PartGenerator.IGenerationMethod getGenerationMethod() {
		return null;
	}

	public Room getRoom() {
		return room;
	}

	public ExtraData getExtraData() {
		return extraData;
	}

	public DungeonMapGenerator.Params getParams() {
		return params;
	}

	/**
	 * The dungeon config, /generation/dungeons.json.
	 */
	public JSON getConfig() {
		return extraData.config;
	}

	public GameItem getEquipmentKey() {
		return params.equipmentKey;
	}

	/**
	 * Whether the player owned the item on entering the dungeon.
	 */
	public boolean playerHas(String itemId) {
		return params.playerHas.contains(itemId);
	}

	public boolean playerHas(GameItem item) {
		return item != null && playerHas(item.id());
	}

	/**
	 * The design symbol mapped to the link kind. The equipment lock always has one: without a lock
	 * symbol of its own it takes the equipment key's item value.
	 */
	public Symbol getSymbol(RoomLinkKind kind) {
		for (Map.Entry<Symbol, RoomLinkKind> e: extraData.symbolMapping.entrySet()) {
			if (e.getValue() == kind)
				return e.getKey();
		}
		if (kind == RoomLinkKind.EQUIPMENT_LOCK)
			return new Symbol(extraData.itemValues.get(params.equipmentKey.id()));
		return null;
	}

	public Collection<Direction> getLinks() {
		return linkedEdges;
	}

	/**
	 * Null when there is no link on that side.
	 */
	public RoomLinkKind getLink(Direction dir) {
		return links.get(dir);
	}

	public void setLink(Direction dir, RoomLinkKind kind) {
		links.put(dir, kind);
	}

	/**
	 * Where the door sits along its side (its cell is offset + 1). The south and east doors use
	 * this room's door positions, the north and west doors those of the neighbour on that side,
	 * so both rooms put a shared door in the same place.
	 */
	public int getLinkOffset(Direction dir) {
		if (getLink(dir) == RoomLinkKind.DUNGEON_ENTRY)
			return ENTRY_OFFSET;
		switch (dir) {
		case N:
			return doorPositionsOf(neighbours.get(dir)).s;
		case W:
			return doorPositionsOf(neighbours.get(dir)).e;
		case E:
			return doorPositionsOf(room).e;
		default:
			return doorPositionsOf(room).s;
		}
	}

	private ExtraData.SEDoorPosns doorPositionsOf(Room r) {
		return extraData.doorPositions.get((r != null ? r : room).id);
	}

	/**
	 * Whether the link leads to a room grown from this one.
	 */
	public boolean linkIsToChild(Direction dir) {
		Room other = neighbours.get(dir);
		return other != null && other.getParent() == room;
	}

	/**
	 * Whether the side is open along its whole length: it joins two rooms of one large room.
	 * extra.largeRoomCycle maps each room of a large room to the side it opens onto the next one.
	 */
	public boolean isEdgeOpen(Direction dir) {
		Room other = neighbours.get(dir);
		if (other == null)
			return false;
		return extraData.largeRoomCycle.get(room.id) == dir
			|| extraData.largeRoomCycle.get(other.id) == dir.opposite();
	}

	/**
	 * The linked sides whose doors open once the room's puzzle is solved.
	 */
	public Set<Direction> getPuzzleLocked() {
		return puzzleLocked;
	}

	/**
	 * The door cells of all links, in a new list the caller may change.
	 */
	public List<Vec2I> getLinkPositions(Scene scene) {
		List<Vec2I> positions = new ArrayList<Vec2I>();
		for (Direction dir: getLinks())
			positions.add(getLinkPosition(scene, dir, getLinkOffset(dir), null));
		return positions;
	}

	/**
	 * The door cell on the wall: N (offset+1, 0), E (width-1, offset+1), S (offset+1, height-1),
	 * W (0, offset+1). When out is given, out[0] receives the offset of this side within a
	 * directional block range (S 0, E 1, W 2, N 3, as DungeonBlockConversionScript numbers the
	 * "+dir?" blocks).
	 */
	protected Vec2I getLinkPosition(Scene scene, Direction dir, int offset, int[] out) {
		Vec2I pos;
		int tileOffset;
		switch (dir) {
		case N:
			pos = new Vec2I(offset + 1, 0);
			tileOffset = 3;
			break;
		case E:
			pos = new Vec2I(scene.getWidth() - 1, offset + 1);
			tileOffset = 1;
			break;
		case W:
			pos = new Vec2I(0, offset + 1);
			tileOffset = 2;
			break;
		default:
			pos = new Vec2I(offset + 1, scene.getHeight() - 1);
			tileOffset = 0;
			break;
		}
		if (out != null)
			out[0] = tileOffset;
		return pos;
	}

	/**
	 * Marks the block as a glitch.
	 */
	public void placeGlitch(Scene scene, int x, int y) {
		scene.getBlock(x, y).setGlitch(true);
	}

	/**
	 * Each attempt starts from blank walls and the design's links: decorate, apply the links,
	 * decay, place the alternative exit, the room's item and the monsters, then shut the doors of
	 * a mob-locked room. A RetryException starts a new attempt.
	 */
	@Override
	protected void generateMainImpl(Scene scene) {
		// A style may change links during an attempt (a bridge made of a lock's material turns
		// that lock into a plain link), so every attempt starts again from these.
		EnumMap<Direction, RoomLinkKind> designLinks = new EnumMap<Direction, RoomLinkKind>(links);
		while (true) {
			links.clear();
			links.putAll(designLinks);
			puzzleLocked.clear();
			roomStyle = null;
			super.generateMainImpl(scene);
			try {
				decorate(scene);
				applyLinks(scene);
				decay(scene);
				if (isAltExit())
					placeAltExit(scene);
				placeMobs(scene);
				if (mobLocked)
					lockDoorsForMobs(scene);
				return;
			} catch (RetryException e) {
				// start again from a blank room
			}
		}
	}

	/**
	 * Applies a room style chosen by chooseRoomStyle.
	 */
	protected void decorate(Scene scene) throws RetryException {
		roomStyle = chooseRoomStyle(room);
		roomStyle.apply(this, scene);
	}

	/**
	 * A weighted pick among the room styles whose preconditions hold, plus a map from
	 * DungeonRoomRegistry when it has any.
	 */
	protected IRoomStyle chooseRoomStyle(Room r) {
		List<IRoomStyle> styles = new ArrayList<IRoomStyle>(Arrays.<IRoomStyle>asList(RoomStyle.values()));
		DungeonRoomRegistry tmxRooms = Assets.getInstance().getRegistry(DungeonRoomRegistry.class);
		if (tmxRooms.size() > 0)
			styles.add(new TMXRoomStyle(tmxRooms));
		List<Pair<Double, IRoomStyle>> weighted = new ArrayList<Pair<Double, IRoomStyle>>();
		for (IRoomStyle style: styles) {
			// Weights are asked for only when the preconditions hold: some read config the others
			// need not have.
			if (style.preconditionsMet(this, r))
				weighted.add(new Pair<Double, IRoomStyle>((double) style.getWeight(this), style));
		}
		return RandUtil.choice(getRandom(), weighted);
	}

	protected boolean allowDecay() {
		return true;
	}

	/**
	 * Whether the room is laid out and decayed by the spatial generator.
	 */
	protected boolean shouldSpatialize() {
		return false;
	}

	protected boolean suppressMobLocking() {
		return false;
	}

	/**
	 * A spatial room that fell back to a room style gets the spatial spreading over that style.
	 * A plain room gets worn floor: about one in twelve plain floor tiles inside the walls
	 * becomes an extra floor tile.
	 */
	private void decay(Scene scene) {
		if (!allowDecay())
			return;
		if (shouldSpatialize()) {
			// A room laid out by the spatial generator (no style) is already spread.
			if (roomStyle != null)
				((SpatializedDungeonRoomGenerator) this).nullStyleAndSpread(scene);
			return;
		}
		for (int x = 1; x < scene.getWidth() - 1; ++x) {
			for (int y = 1; y < scene.getHeight() - 1; ++y) {
				if (scene.getBlock(x, y).getIndex() == Block.KIND_FLOOR
						&& getRandom().nextInt(12) == 0) {
					scene.setBlock(x, y, getRandom().nextBoolean() ?
							Block.KIND_EXTRA_FLOOR_1 : Block.KIND_EXTRA_FLOOR_2);
				}
			}
		}
	}

	/**
	 * A side shared with another room of a large room is opened whole. A plain link the puzzle
	 * locks gets a puzzle lock. Every other link goes through applyLink.
	 */
	protected void applyLinks(Scene scene) throws RetryException {
		for (Direction dir: getLinks()) {
			if (isEdgeOpen(dir)) {
				openSide(scene, dir);
			} else if (puzzleLocked.contains(dir) && getLink(dir) == RoomLinkKind.NORMAL) {
				int[] tileOffset = new int[1];
				Vec2I pos = getLinkPosition(scene, dir, getLinkOffset(dir), tileOffset);
				placeDoorBlock(scene, pos, Block.KIND_PUZZLE_LOCK_MIN + tileOffset[0]);
			} else {
				applyLink(scene, dir, getLinkOffset(dir), getLink(dir));
			}
		}
	}

	/**
	 * Puts the door of one link into the wall:
	 * - DUNGEON_ENTRY: placeDungeonEntryLink;
	 * - OPEN_OUT: a mob lock that shuts once the player has come through; OPEN_IN: one shut from
	 *   the start. Both open when the room's monsters are dead;
	 * - coloured and equipment locks: the lock tile the dungeon's spatial config gives that lock;
	 * - HIDDEN: the hidden lock on the way into the hidden room, an open door on its side;
	 * - NORMAL: an open door.
	 */
	protected void applyLink(Scene scene, Direction dir, int offset, RoomLinkKind kind)
			throws RetryException {
		int[] tileOffset = new int[1];
		Vec2I pos = getLinkPosition(scene, dir, offset, tileOffset);
		switch (kind) {
		case DUNGEON_ENTRY:
			placeDungeonEntryLink(scene, dir, pos.y);
			break;
		case OPEN_OUT:
		case OPEN_IN:
			placeMobLock(scene, pos, tileOffset[0], kind == RoomLinkKind.OPEN_IN);
			break;
		case HIDDEN:
			if (linkIsToChild(dir))
				placeLock(scene, pos, kind);
			else
				openDoorway(scene, pos);
			break;
		case RED_LOCK:
		case GREEN_LOCK:
		case BLUE_LOCK:
		case EQUIPMENT_LOCK:
			placeLock(scene, pos, kind);
			break;
		default:
			openDoorway(scene, pos);
			break;
		}
	}

	/**
	 * The way out of the dungeon, in the link's side at the given row (x from the link position).
	 * With entrance kind 0 it is an open door leading to params.exit when the player walks out;
	 * otherwise it is a block of that kind (a ladder) that takes the player to params.exit on
	 * touch. Walking out of that side never leads into the neighbouring scene of the map grid.
	 */
	protected void placeDungeonEntryLink(Scene scene, Direction dir, int y) {
		Vec2I pos = new Vec2I(getLinkPosition(scene, dir, getLinkOffset(dir), null).x, y);
		if (params.entranceKind == 0) {
			openDoorway(scene, pos);
		} else {
			scene.setBlock(pos.x, pos.y, params.entranceKind);
			Block entrance = scene.getBlock(pos.x, pos.y);
			if (params.exit != null)
				entrance.setOnPlayerTouch(new ScriptHook(entrance, TELEPORT_SCRIPT, params.exit));
		}
		if (params.entranceKind == 0 && params.exit != null)
			scene.setSceneLink(dir, params.exit, true);
		else
			scene.setSceneLink(dir, scene.getSceneLink(dir), false);
	}

	/**
	 * Places the room's item (getRoomKeyItems) on an accessible floor tile, a ladder down to a
	 * hidden cave in a hidden cave room, and the monsters for the room's intensity (buffed when
	 * the dungeon buffs its enemies). Decides mobLocked.
	 */
	protected void placeMobs(Scene scene) throws RetryException {
		List<Vec2I> positions = getAccessibleFloorPositions(scene);
		for (GameItem item: getRoomKeyItems()) {
			Vec2I pos = takePosition(positions);
			PickupMob pickup = new PickupMob(scene.makeMobId(), item);
			pickup.setPosition(new Vec2D(pos.x + 0.5, pos.y + 0.5));
			scene.addMob(pickup);
		}
		// Last step that can retry: a cave request can't be taken back.
		if (DungeonMapGenerator.ITEM_HIDDEN_CAVE.equals(room.getItem()))
			requestHiddenCave(scene, takePosition(positions));

		double intensity = room.getIntensity();
		mobLocked = !suppressMobLocking() && !bossParent
			&& extraData.spawner.isRoomMobLocked(intensity);
		for (Mob mob: extraData.spawner.spawn(intensity, scene, positions)) {
			if (params.enemyBuff != null)
				params.enemyBuff.applyTo(mob);
		}
	}

	/**
	 * Floor tiles reachable from the room's doors, walking on walkable tiles inside the walls, in
	 * the order they are reached.
	 */
	protected List<Vec2I> getAccessibleFloorPositions(Scene scene) throws RetryException {
		List<Vec2I> result = new ArrayList<Vec2I>();
		Set<Vec2I> seen = new HashSet<Vec2I>();
		Deque<Vec2I> queue = new ArrayDeque<Vec2I>();
		for (Direction dir: getLinks()) {
			// the tile just inside the door
			Vec2I pos = getLinkPosition(scene, dir, getLinkOffset(dir), null).add(dir.opposite());
			if (isWalkableInterior(scene, pos) && seen.add(pos))
				queue.add(pos);
		}
		while (!queue.isEmpty()) {
			Vec2I pos = queue.poll();
			if (scene.getBlock(pos.x, pos.y).isFloor())
				result.add(pos);
			for (Direction d: Direction.CARDINALS) {
				Vec2I next = pos.add(d);
				if (isWalkableInterior(scene, next) && seen.add(next))
					queue.add(next);
			}
		}
		return result;
	}

	private boolean isWalkableInterior(Scene scene, Vec2I pos) {
		return pos.x > 0 && pos.y > 0 && pos.x < scene.getWidth() - 1 && pos.y < scene.getHeight() - 1
			&& scene.getBlock(pos.x, pos.y).isWalkable();
	}

	/**
	 * The items the room holds: a key (a coloured key, or the equipment key when its value is the
	 * equipment's), the bonus item, or the dungeon map (the map generator swaps its pickup for the
	 * real one later).
	 */
	protected List<GameItem> getRoomKeyItems() {
		List<GameItem> items = new ArrayList<GameItem>();
		Symbol item = room.getItem();
		if (item == null)
			return items;
		if (item.getValue() >= 0) {
			for (Map.Entry<String, Integer> e: extraData.itemValues.entrySet()) {
				if (e.getValue() == item.getValue()) {
					items.add(ItemRegistry.generate(e.getKey()));
					break;
				}
			}
		} else if (DungeonMapGenerator.ITEM_BONUS_EQUIP.equals(item)) {
			items.add(params.bonusItem);
		} else if (DungeonMapGenerator.ITEM_MAP.equals(item)) {
			items.add(ItemRegistry.generate("DUNGEON_MAP"));
		}
		return items;
	}

	/**
	 * Removes and returns a random position; none left means the room can't hold what it must.
	 */
	private Vec2I takePosition(List<Vec2I> positions) throws RetryException {
		if (positions.isEmpty())
			throw new RetryException();
		return positions.remove(getRandom().nextInt(positions.size()));
	}

	/**
	 * A ladder down whose cave the cave manager settles once the whole map is built. The cave is
	 * reached from this room only (not bridgeable).
	 */
	private void requestHiddenCave(Scene scene, Vec2I pos) {
		CaveManager caves = extraData.caveManager;
		caves.keyLevel = room.getPrecond().getKeyLevel();
		caves.worldKeyLevel = params.worldKeyLevel;
		caves.playerHas = params.playerHas;
		caves.eqKey = params.equipmentKey;
		caves.difficulty = params.difficulty != null ? params.difficulty : 0;
		caves.tier = params.lootTier;
		scene.setBlock(pos.x, pos.y, Block.KIND_LADDER_DOWN);
		caves.requestCaveTeleport(scene, pos, Block.KIND_LADDER_DOWN, false,
				new CaveManager.ICallback() {
			@Override
			public void placed(Scene sc, Vec2I p, int blockIdx, DeferredBlueprint bp,
					String auxSceneId) {
				Block ladder = sc.getBlock(p.x, p.y);
				ladder.setOnPlayerTouch(new ScriptHook(ladder,
						getConfig().get("scripts").getString("ladderCaveEnter"), bp, auxSceneId));
			}
		});
	}

	/**
	 * A ladder up to params.altExit, and the map's "altEntrance" scene, which puts a player coming
	 * in that way onto the ladder.
	 */
	private void placeAltExit(Scene scene) throws RetryException {
		Vec2I pos = takePosition(getAccessibleFloorPositions(scene));
		scene.setBlock(pos.x, pos.y, Block.KIND_LADDER_UP);
		Block ladder = scene.getBlock(pos.x, pos.y);
		ladder.setOnPlayerTouch(new ScriptHook(ladder, TELEPORT_SCRIPT, params.altExit));
		RedirectScene entrance = new RedirectScene(extraData.map.makeSceneId("altEntrance"),
				scene.getWidth(), scene.getHeight(), scene.id);
		entrance.setRedirectPosition(new Vec2D(pos.x + 0.5, pos.y + 0.5));
		extraData.map.putScene(entrance);
	}

	/**
	 * Every open door (not the dungeon entrance, not an open side) becomes a mob lock that shuts
	 * once the player has come through.
	 */
	private void lockDoorsForMobs(Scene scene) {
		for (Direction dir: getLinks()) {
			if (isEdgeOpen(dir) || getLink(dir) == RoomLinkKind.DUNGEON_ENTRY)
				continue;
			int[] tileOffset = new int[1];
			Vec2I pos = getLinkPosition(scene, dir, getLinkOffset(dir), tileOffset);
			if (scene.getBlock(pos.x, pos.y).isFloorMaybeScripted())
				placeMobLock(scene, pos, tileOffset[0], false);
		}
	}

	private void placeMobLock(Scene scene, Vec2I pos, int tileOffset, boolean shut) {
		placeDoorBlock(scene, pos, Block.KIND_MOB_LOCK_MIN + tileOffset);
		if (shut)
			scene.getBlock(pos.x, pos.y).setExtra((byte) 1);
	}

	/**
	 * The lock tile of the dungeon's spatial config for this link kind, converted to a block for
	 * the door cell. A lock the config lacks leaves an open door.
	 */
	private void placeLock(Scene scene, Vec2I pos, RoomLinkKind kind) {
		DungeonBlockMapping mapping = new DungeonBlockMapping(scene, this);
		LockKind lock = mapping.getLockKind(kind);
		if (lock == null || lock.lockTile == null) {
			openDoorway(scene, pos);
			return;
		}
		scene.setBlock(pos.x, pos.y,
				mapping.toLegend(scene.makeBlockId(pos.x, pos.y), pos.x, pos.y, lock.lockTile));
		placeDoorFrames(scene, pos);
	}

	private void openDoorway(Scene scene, Vec2I pos) {
		placeDoorBlock(scene, pos, Block.KIND_FLOOR);
	}

	private void placeDoorBlock(Scene scene, Vec2I pos, int tile) {
		scene.setBlock(pos.x, pos.y, tile);
		placeDoorFrames(scene, pos);
	}

	/**
	 * The wall tiles beside a door cell become door frames (the wall tiles 7, 2, 4 and 5 of the
	 * north, south, east and west walls).
	 */
	protected void placeDoorFrames(Scene scene, Vec2I pos) {
		int x = pos.x, y = pos.y;
		scene.swapBlock(x - 1, y, 7, 93);
		scene.swapBlock(x + 1, y, 7, 92);
		scene.swapBlock(x, y - 1, 4, 88);
		scene.swapBlock(x, y + 1, 4, 89);

		scene.swapBlock(x - 1, y, 2, 87);
		scene.swapBlock(x + 1, y, 2, 86);
		scene.swapBlock(x, y - 1, 5, 90);
		scene.swapBlock(x, y + 1, 5, 91);
	}

	/**
	 * Opens a wall between its corners.
	 */
	private void openSide(Scene scene, Direction dir) {
		int w = scene.getWidth(), h = scene.getHeight();
		if (dir == Direction.N || dir == Direction.S) {
			int y = dir == Direction.N ? 0 : h - 1;
			for (int x = 1; x < w - 1; ++x)
				scene.setBlock(x, y, Block.KIND_FLOOR);
		} else {
			int x = dir == Direction.W ? 0 : w - 1;
			for (int y = 1; y < h - 1; ++y)
				scene.setBlock(x, y, Block.KIND_FLOOR);
		}
	}
}
