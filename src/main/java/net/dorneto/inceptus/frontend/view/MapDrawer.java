/*
 * Renders a grid map of scenes for the player's current map, joined, when the current map is an
 * overworld half, with the other half placed beside it. On the first draw it resolves the
 * highlighted scene (following redirects), loads the map and neighbour pair, and sets their
 * offsets. It then paints a base layer of room tiles and warp, loot and room-kind icons once into
 * an off-screen image. Every draw copies that image and paints a per-frame overlay of blinking
 * icons and bobbing indicators for the quest target, the player and the selection. Grid
 * coordinates cover both maps through mapOffset and neighborOffset, which getSceneId,
 * getSelectionPos, getCenterCoords and getMapSize all apply.
 */
package net.dorneto.inceptus.frontend.view;

import assets.LaunchConfig;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.tiles.TileDrawer;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.ISceneMappingLinks.DungeonInfo;
import net.dorneto.inceptus.model.ISceneMappingLinks.RoomKind;
import net.dorneto.inceptus.model.ISceneMappingLinks.WarpInfo;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.SceneMappingLinks;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Util;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.SpriteTweaks;

import platform.PlatformAPI;

public class MapDrawer {

	/**
	 * Used as a bit mask on the tick count, not a divisor: with 8, overlay room icons switch
	 * between drawn and not drawn every 8 ticks.
	 */
	private static final int ICON_FLASH_RATE = 8; 
	
	private static final int MAP_UNGENERATED = 546;
	private static final int MAP_BG_PINDX = 2;
	private static final int MAP_NODATA_PINDX = 3;
	private static final int MAP_UNVISITED_PINDX = 277;
	private static final int MAP_VISITED_PINDX = 821;
	private static final int MAP_TREASURE = 1345;
	private static final int MAP_UNWARPABLE = 546;
	private static final int MAP_WARPABLE = 0;
	
	private static final int sceneW = 16; // pixel width of one scene on map
	private static final int sceneH = 16;
	
	protected ViewDrawer vd;
	protected Graphics2D g;
	protected Palette palette;
	
	protected GameEngine engine;
	protected IWorld world;
	protected Player player;
	protected PlayerData pd;
	
	/**
	 * mapW and mapH bound the loop offsets to the range -mapW+1 through mapW-1; with w = 160, mapW
	 * = (160 - 16) / 16 = 9, so 17 columns are walked and the clip drops those outside the
	 * rectangle.
	 */
	protected int x, y, w, h, mapW, mapH;
	protected int playerPindx;
	/**
	 * Its parent map chooses which map is shown; setHighlightId also sets highlight, which
	 * suppresses findNextDungeon.
	 */
	protected String highlightId;
	protected String nextDungeon;
	protected String playerPos;
	protected String selectionPos;
	protected boolean highlight, center;

	/**
	 * Filled lazily by initCache on the first draw; after redirects, mapCache may belong to a
	 * different map than highlightId.
	 */
	protected GameMap mapCache;
	protected GameMap neighborCache;
	protected Vec2I mapOffset;
	protected Vec2I neighborOffset;
	protected Scene sceneCache;

	protected ISprite playerIndicator;
	protected ISprite questIndicator;
	protected ISprite selectionIndicator;
	
	/**
	 * Built by the first draw and reused by later draws while it stays non-null, so the base layer
	 * is not repainted per frame.
	 */
	protected BufferedImage buffer;
	
	/**
	 * When the engine has no world, player, pd and highlightId stay null and initCache returns
	 * without loading anything.
	 */
	public MapDrawer(ViewDrawer vd,
	                 Graphics2D g,
	                 Palette palette,
	                 Rect2I rect,
	                 int playerPindx) {
		this.vd = vd;
		this.g = g;
		this.palette = palette;
		engine = vd.getEngine();
		highlight = false;
		this.playerPindx = playerPindx;
		x = rect.x;
		y = rect.y;
		w = rect.w;
		h = rect.h;
		mapW = (w - sceneW) / sceneW;
		mapH = (h - sceneH) / sceneH;
		world = engine.getWorld();
		if (world != null) {
			player =  engine.getPlayer();
			pd = world.getPlayerData();
			highlightId = pd.getCurrentMappedScene();
		}
	}
	
	/**
	 * The three indicators share one sprite sheet and differ only by frame; each is tinted with
	 * the player's palette index and its darker shade, and animated five times slower.
	 */
	protected ISprite createIndicator(int frame) {
		return new SpriteFactory(vd, g, Palettes.getDefaultPalette(), null)
			.makeSprite("maptiles/indicators", frame,
			            SpriteTweaks.colorize(Pindxed.darken(playerPindx), playerPindx)
			            .addTo(SpriteTweaks.animationSlowness(5)));
	}

	/**
	 * Lazily created and cached per drawer, as are the other two indicators.
	 */
	protected ISprite getSelectionIndicator() {
		if (selectionIndicator == null)
			selectionIndicator = createIndicator(0);
		return selectionIndicator;
	}
	
	protected ISprite getPlayerIndicator() {
		if (playerIndicator == null)
			playerIndicator = createIndicator(2);
		return playerIndicator;
	}
	
	protected ISprite getQuestIndicator() {
		if (questIndicator == null)
			questIndicator = createIndicator(1);
		return questIndicator;
	}
	
	/**
	 * The selection follows the player position only while no selection has been set, so an
	 * explicit selection survives later player moves.
	 */
	public void setPlayerPos(String playerPos) {
		this.playerPos = playerPos;
		if (selectionPos == null)
			selectionPos = playerPos;
	}
	
	public void setSelectionPos(String selectionPos) {
		this.selectionPos = selectionPos;
	}
	
	public boolean isCenter() { return center; }
	public void setCenter(boolean center) { this.center = center; }
	
	public void setHighlightId(String sceneId) {
		highlightId = sceneId;
		highlight = true;
	}

	public String getHighlightId() {
		return highlightId;
	}
	
	protected Palette getPalette() { return palette; }

	public GameMap getMap() { return mapCache; }
	public GameMap getNeighborMap() { return neighborCache; }

	/**
	 * Order matters: findNextDungeon may replace highlightId, so the scene lookup after it uses
	 * the next dungeon's exit rather than the current mapped scene.
	 */
	protected void initCache() {
		if (world == null)
			return;
		Persist persist = world.getPersist(Persist.Kind.QUEST);
		if (highlightId == null)
			return;

		mapCache = persist.getMap(IdUtils.parentMapId(highlightId));
		if (mapCache == null)
			return;

		if (!highlight)
			findNextDungeon();
		sceneCache = mapCache.getScene(highlightId);
		// Each redirect hop also switches mapCache to the target's parent map; the loop stops at a
		// scene with no redirect or when a lookup returns null.
		while (mapCache != null && sceneCache != null &&
		       sceneCache.getRedirect() != null) {
			mapCache = persist.getMap(IdUtils.parentMapId(sceneCache.getRedirect()));
			sceneCache = persist.getScene(sceneCache.getRedirect());
		}

		neighborOffset = Vec2I.ZERO;
		mapOffset = Vec2I.ZERO;
		if (mapCache == null)
			return;
		
		// For the west half the east half sits to its right, at x equal to the west width; the
		// offset is set even when the east map is missing, so getMapSize still reserves room for
		// it.
		if (mapCache.id.endsWith("-overworld-west")) {
			neighborCache =
				persist.getMap("map:" + pd.getCurrentNormalizedWorldName() + "-overworld-east");
			if (neighborCache != null)
				neighborOffset = new Vec2I(mapCache.getWidth(), 0); // right of current map
			else
				neighborOffset = new Vec2I(mapCache.getWidth(), 0); // right of current map
		}
		else if (mapCache.id.endsWith("-overworld-east")) {
			// For the east half the current map is shifted right so that the west half occupies x
			// = 0 onward; without a west map it is shifted by its own width.
			neighborCache =
				persist.getMap("map:" + pd.getCurrentNormalizedWorldName() + "-overworld-west");
			if (neighborCache != null)
				mapOffset = new Vec2I(neighborCache.getWidth(), 0); // right of neighbor map
			else
				mapOffset = new Vec2I(mapCache.getWidth(), 0);
		}
	}
	
	/**
	 * The clip is narrowed to the drawer's rectangle and restored in finally, so an early return
	 * or an exception leaves the caller's clip intact.
	 */
	public void draw() {
		if (sceneCache == null || mapCache == null)
			initCache();

		Shape clip = g.getClip();
		g.setClip(x, y, w, h);

		try
		{
			g.setColor(getPalette().getColor(MapDrawer.MAP_BG_PINDX));
			g.fillRect(x, y, w, h);

			// When the caches are missing, drawMapBase still allocates a blank buffer, so
			// drawImage has an image to draw.
			if (buffer == null)
				drawMapBase(sceneCache);
			g.drawImage(buffer, x, y, null);

			if (sceneCache == null || mapCache == null)
				return;

			drawMapOverlay(sceneCache);
		}
		finally
		{
			g.setClip(clip);
		}
	}
	
	/**
	 * A null id counts as not owned; otherwise the item is generated from the id and matched
	 * against the inventory.
	 */
	private boolean haveItem(String id) {
		return id != null && pd.getInventory().containsMatching(ItemRegistry.generate(id));
	}
	
	private static enum DungeonKind { HIDDEN, UNVISITED, LOOTED, BEATEN }
	
	/**
	 * Checks run in order, so owning the artifact wins over owning the key item; a room without
	 * dungeon info is UNVISITED. Example: a level 2 dungeon is HIDDEN while 2 dungeons are mapped
	 * and UNVISITED once 3 are.
	 */
	protected DungeonKind getDungeonKind(String sceneId, SceneMappingLinks data) {
		DungeonInfo dungeon = data.getDungeonInfo();
		if (dungeon == null) {
			return DungeonKind.UNVISITED;
		}
		else if (haveItem(dungeon.artifactId)) {
			return DungeonKind.BEATEN;
		}
		else if (haveItem(dungeon.keyItemId)) {
			return DungeonKind.LOOTED;
		}
		else if (pd.getDungeonsMapped() > dungeon.level) {
			return DungeonKind.UNVISITED;
		}
		else {
			return DungeonKind.HIDDEN;
		}
	}
	
	/**
	 * The neighbour map is tested first; any other coordinate, even outside the current map, is
	 * turned into a current-map id after removing mapOffset. Example: with a west width of 10, x =
	 * 12 gives east-map column 2.
	 */
	public String getSceneId(int x, int y) {
		if (neighborCache != null &&
				x >= neighborOffset.x && y >= neighborOffset.y &&
				x < neighborOffset.x + neighborCache.getWidth() &&
				y < neighborOffset.y + neighborCache.getHeight()) {
			return IdUtils.childSceneId(getNeighborMap().id,
			                            x - neighborOffset.x,
			                            y - neighborOffset.y);
		}
		else {
			return IdUtils.childSceneId(getMap().id, x - mapOffset.x, y - mapOffset.y);
		}
	}
	
	/**
	 * Returns the bounding box of both maps in grid cells. Example: east width 10 and west width
	 * 12 give mapOffset.x = 12, so w = max(10 + 12, 12 + 0) = 22.
	 */
	public Vec2I getMapSize() {
		int w = getMap().getWidth() + mapOffset.x;
		int h = getMap().getHeight() + mapOffset.y;
		if (neighborCache != null) {
			w = Math.max(w, getNeighborMap().getWidth() + neighborOffset.x);
			h = Math.max(h, getNeighborMap().getHeight() + neighborOffset.y);			
		}
		else if (!neighborOffset.isZero()) {
			w = Math.max(w, getMap().getWidth() + neighborOffset.x);
			h = Math.max(h, getMap().getHeight() + neighborOffset.y);			
		}
		return new Vec2I(w, h);
	}
	
	/**
	 * Scenes are routed by their parent map id: neighbour-map ids go to neighborCache, every other
	 * id to the current map.
	 */
	public Scene getScene(String sceneId) {
		if (neighborCache != null &&
				IdUtils.parentMapId(sceneId).equals(neighborCache.id)) {
			return neighborCache.getScene(sceneId);
		}
		else {
			return getMap().getScene(sceneId);
		}
	}

	/**
	 * Warps from both halves are merged; on a duplicate key the neighbour map's entry replaces the
	 * current map's.
	 */
	public Map<String, WarpInfo> getUsableWarps() {
		if (neighborCache == null)
			return pd.getUsableWarps(getMap().id);
		else {
			Map<String, WarpInfo> map = new HashMap<String, WarpInfo>();
			map.putAll(pd.getUsableWarps(getMap().id));
			map.putAll(pd.getUsableWarps(neighborCache.id));
			return map;
		}
	}

	/**
	 * Limits the achievement call to one per drawer instance.
	 */
	private boolean setAchieve = false;
	
	/**
	 * Runs on every overlay draw; the achievement is set only when both overworld patterns report
	 * fully visited.
	 */
	protected void markFullyVisited(boolean fully) {
		if (fully && !pd.isMapFullyVisited(getMap().id))
			pd.setMapFullyVisited(getMap().id, true);		
		if (!setAchieve &&
		    pd.isMapFullyVisited("map:*-overworld-west") &&
		    pd.isMapFullyVisited("map:*-overworld-east")) {
			PlatformAPI.setAchievement("max_map");
			setAchieve = true;
		}
	}
	
	/**
	 * The last component of the scene id is parsed as grid coordinates and shifted by mapOffset;
	 * returns null if it cannot be parsed.
	 */
	protected Vec2I getCenterCoords(Scene scene) {
		Vec2I centerCoords = IdUtils.idVec2I(IdUtils.idLast(scene.id));
		if (centerCoords == null)
			return null;
		return centerCoords.add(mapOffset);
	}
	
	int maxDungeonLooted = -1;
	
	protected void drawMapBase(Scene scene) {
		// The buffer is allocated before the cache check so that draw always has an image, blank
		// when nothing is loaded.
		buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = buffer.createGraphics();
		SpriteFactory sf = new SpriteFactory(vd, graphics, palette, null);
		
		if (sceneCache == null || mapCache == null)
			return;

		// Half a scene inset, matching the x + 8, y + 8 translation in drawMapOverlay so that
		// overlay and base line up.
		graphics.translate(8, 8);
		
		Vec2I centerCoords = getCenterCoords(scene);
		if (centerCoords == null) {
			return;
		}
		int centerX = centerCoords.x;
		int centerY = centerCoords.y;
		Vec2I centerDiff = Vec2I.ZERO;
		// Centring on the whole map: size.x = 22 gives centerX = 11 - 1 = 10 with no shift; size.x
		// = 21 gives centerX = 10 with an 8-pixel shift, because an odd width has a true middle
		// cell.
		if (isCenter()) {
			Vec2I size = getMapSize();
			centerX = size.x / 2 - (1 - size.x % 2);
			centerY = size.y / 2 - (1 - size.y % 2);
			centerDiff = new Vec2I((size.x % 2) * sceneW / 2,
			                       (size.y % 2) * sceneH / 2);
		}
		Map<String, WarpInfo> usableWarps = getUsableWarps();
		for (int dx = -mapW + 1; dx <= mapW - 1; ++dx) {
			for (int dy = -mapH + 1; dy <= mapH - 1; ++dy) {
				int rx = centerX + dx, ry = centerY + dy;
				String id = getSceneId(rx, ry);
				SceneMappingLinks data = pd.getMappingData(id);
				
				IPindxed c = getSceneColor(id, rx, ry);
				String biome = getSceneBiome(id);
				// Example: mapW = 9, w = 160, dx = 0 gives 9 * 16 - 80 = 64, plus the 8-pixel
				// inset, so the centre cell spans pixels 72 to 88 of the 160-wide buffer.
				int sx = (dx + mapW) * sceneW - w / 2 + centerDiff.x;
				int sy = (dy + mapH) * sceneH - h / 2 + centerDiff.y;
				drawRoom(graphics, sf, sx, sy, data, id, c, biome);

				// Usable warps take precedence over the room's own warp info; the icon is drawn
				// only on normal rooms or rooms with no mapping data, frame 8 when warpable and
				// visited, else frame 9.
				WarpInfo warpInfo = usableWarps.get(id);
				if (warpInfo == null && data != null)
					warpInfo = data.getWarpInfo();
				if ((data == null || data.getRoomKind() == RoomKind.NORMAL) &&
				    warpInfo != null) {
					boolean visited = warpInfo.warpable && isVisited(id, data);
					if (visited)
						drawIcon(graphics, sf, sx, sy, 8, c);
					else
						drawIcon(graphics, sf, sx, sy, 9, c);
				}
				if (pd.hasLoot(id))
					drawIcon(graphics, sf, sx, sy, 10, c);
				drawRoomIcons(graphics, sf, sx, sy, data, id, c);
			}
		}
		graphics.dispose();
	}

	/**
	 * Follows RedirectScene links through the current and neighbour maps only; returns null when
	 * the chain ends at a missing scene.
	 */
	protected String getRedirectedId(String id) {
		Scene scene = getScene(id);
		while (scene instanceof RedirectScene) {
			id = ((RedirectScene)scene).getRedirect();
			scene = getScene(id);
		}
		if (scene == null)
			return null;
		return scene.id;
	}
	
	/**
	 * Picks the first of eight dungeons whose equipment the player lacks (dungeon 0 uses a fixed
	 * tag, the others the blueprint's equipmentKey), defaulting to 8 when all are owned or no
	 * world name is set. It then highlights that dungeon's exit if enough dungeons are mapped,
	 * else falls back to the palace or bridge exit.
	 */
	protected void findNextDungeon() {
		int nextDungeonId = 8;
		for (int i = 0; i < 8; ++i) {
			WorldPersist persist = (WorldPersist)world.getPersist(Persist.Kind.WORLD);
			String worldname = pd.getCurrentNormalizedWorldName();
			if (worldname != null) {
				String tag;
				if (i == 0)
					tag = "TELEPHONE";
				else
					tag = persist.getVar("blueprint:map:" + worldname + "-dungeon" + i)
					             .getValue().getString("equipmentKey");
				GameItem item = ItemRegistry.generate(tag);
				if (!pd.getInventory().containsMatching(item))
				{
					nextDungeonId = i;
					break;
				}
			}
		}
		// Example: nextDungeonId = 3 with 4 dungeons mapped targets "guildbank-exit"; with the
		// default 8, at least 9 must be mapped before an exit is tried.
		if (pd.getDungeonsMapped() > nextDungeonId) {
			String path = "dungeon" + nextDungeonId + "-exit";
			if (nextDungeonId == 3) {
				path = "guildbank-exit";
			}
			else if (nextDungeonId == 7) {
				path = "laboratory-exit";
			}
			String id = getRedirectedId(IdUtils.childSceneId(getMap().id, path));
			if (id != null) {
				nextDungeon = id;
				highlightId = id;
				return;
			}
	
		}
		// Reached when the dungeon exit is not mapped yet or does not resolve; the palace needs
		// more than 4 mapped dungeons and the bridge more than 1.
		if (pd.getDungeonsMapped() > 4) {
			String id = getRedirectedId(IdUtils.childSceneId(getMap().id, "palace-exit"));
			if (id != null) {
				nextDungeon = id;
				highlightId = id;
				return;
			}
		}
		if (pd.getDungeonsMapped() > 1) {
			String id = getRedirectedId(IdUtils.childSceneId(getMap().id, "bridge-exit"));
			if (id != null) {
				nextDungeon = id;
				highlightId = id;
				return;
			}
		}
		// No target found, so the overlay shows no quest indicator for the next dungeon.
		nextDungeon = null;
	}
	
	/**
	 * The order sets bit weights E = 1, S = 2, W = 4, N = 8; the resulting mask is the frame drawn
	 * by drawRoom. Example: links to E and N select frame 9.
	 */
	private static final Direction[] roomLinkDirs = { Direction.E, Direction.S,
		Direction.W, Direction.N };
	
	/**
	 * Static, so one map is shared by every MapDrawer; created lazily by getSceneColorCache.
	 */
	private static Map<String, IPindxed> sceneColorCache;

	protected void drawRoom(Graphics2D g,
	                        SpriteFactory sf,
	                        int x, int y,
	                        SceneMappingLinks data,
	                        String id,
	                        IPindxed c,
	                        String biome) {
		// Here a room counts as mapped when it has mapping data and is not in a dungeon whose
		// level is at least the number of mapped dungeons; unmapped rooms get mask 0 and colour
		// slot 0.
		boolean visited =
			data != null && (data.getDungeonInfo() == null ||
			                 data.getDungeonInfo().level < pd.getDungeonsMapped());
		int linkMask = 0;
		if (visited) {
			int bit = 1;
			for (Direction dir : roomLinkDirs) {
				if (data.getLinks().contains(dir)) {
					linkMask |= bit;
				}
				bit <<= 1;
			}
		}
		// A null biome becomes "biome_null" in the path; any biome without its own sprite falls
		// back to the default sheet.
		String spritePath = "maptiles/biome_" + biome;
		if (!sf.exists(spritePath)) {
			spritePath = "maptiles/biome_default";
		}
		
		// Slot 0 is for unmapped rooms, slot 1 for mapped but unvisited rooms, slot 2 for visited
		// rooms.
		int bgPindx = c.getPindx0();
		if (visited) {
			if (isVisited(id, data))
				bgPindx = c.getPindx2();
			else
				bgPindx = c.getPindx1();
		}
		
		ISprite sprite = sf.makeSprite(spritePath, 0,
		                               SpriteTweaks.colorize(Pindxed.filled(bgPindx)));
		sprite.setFixedFrame(linkMask);
		AffineTransform t = g.getTransform();
		try
		{
			g.translate(x, y);
			sprite.draw();
		}
		finally
		{
			g.setTransform(t);
		}
	}
	
	/**
	 * Maps room kinds to icon frames 0 through 7; boss rooms draw nothing while their dungeon is
	 * HIDDEN.
	 */
	protected void drawRoomIcons(Graphics2D g,
	                             SpriteFactory sf,
	                             int x, int y,
	                             SceneMappingLinks data,
	                             String id,
	                             IPindxed c) {
		RoomKind kind = data == null ? RoomKind.NORMAL : data.getRoomKind();
		switch (kind) {
		case NORMAL:
			break;
		case HOUSE:
			drawIcon(g, sf, x, y, 3, c);
			break;
		case LIBRARY:
			drawIcon(g, sf, x, y, 0, c);
			break;
		case SCHOOL:
			drawIcon(g, sf, x, y, 1, c);
			break;
		case SHOP:
			drawIcon(g, sf, x, y, 2, c);
			break;
		case PALACE:
			drawIcon(g, sf, x, y, 4, c);
			break;
		case CHURCH:
			drawIcon(g, sf, x, y, 5, c);
			break;
		case ELDER_CAVE:
			drawIcon(g, sf, x, y, 6, c);
			break;
		case BOSS:
			DungeonKind dkind = getDungeonKind(id, data);
			if (dkind == DungeonKind.HIDDEN)
				break;
			drawIcon(g, sf, x, y, 7, c);
			break;
		}
	}
	
	/**
	 * The icon is tinted with c except that slot 1 is darkened; the translation is undone after
	 * drawing so later cells start from the same origin.
	 */
	protected void drawIcon(Graphics2D g, SpriteFactory sf,
	                        int x, int y, int which,
	                        IPindxed c) {
		AffineTransform t = g.getTransform();
		g.translate(x, y);
		
		ISprite icon = sf.makeSprite("maptiles/icons", 0,
		                               SpriteTweaks.colorize(new Pindxed(c.getPindx0(), Pindxed.darken(c.getPindx1()),
		                                                    c.getPindx2(), c.getPindx3())));
		icon.setFixedFrame(which);
		icon.draw();
		g.setTransform(t);
	}
	
	/**
	 * A room counts as visited when the player visited it, when the giveMaps cheat is on, or when
	 * it is a freebie room outside any dungeon.
	 */
	protected boolean isVisited(String id, SceneMappingLinks data) {
		boolean visited =
			pd.isVisited(id) ||
			LaunchConfig.cheats().getBoolean("giveMaps", false);
		if (data != null && data.isFreebie())
			visited |= data.getDungeonInfo() == null;
		return visited;
	}
	
	/**
	 * Without an explicit position, the last scene recorded for the current map is used, which may
	 * be null.
	 */
	public String getPlayerPos() {
		if (playerPos != null)
			return playerPos;
		else
			return pd.getLastScenePerMap().get(getMap().id);
	}

	public String getSelectionId() {
		if (selectionPos != null)
			return selectionPos;
		else
			return getPlayerPos();
	}
	
	/**
	 * Returns grid coordinates, falling back to (0, 0) when there is no id or it cannot be parsed;
	 * neighbour-map scenes are shifted by neighborOffset, all others by mapOffset.
	 */
	public Vec2I getSelectionPos() {
		String selectionId = getSelectionId();
		if (selectionId == null)
			return new Vec2I(0, 0); 
		Vec2I pos = IdUtils.idVec2I(IdUtils.idLast(selectionId));
		if (pos == null)
			pos = new Vec2I(0,0);
		if (neighborCache != null &&
				IdUtils.parentMapId(selectionId).equals(neighborCache.id)) {
			return neighborOffset.add(pos);
		}
		else {
			return pos.add(mapOffset);
		}
	}
	
	public Scene getSelection() {
		String selectionId = getSelectionId();
		if (selectionId != null)
			return getScene(selectionId);
		else
			return null;
	}
	
	protected void drawMapOverlay(Scene scene) {
		SpriteFactory sf = new SpriteFactory(vd, g, palette, null);
		
		// True while bit 3 of the tick is clear; on those ticks the room icons are left out and
		// only the indicators remain.
		boolean blink = (vd.getTickNum() & ICON_FLASH_RATE) == 0;
		
		AffineTransform t = g.getTransform();
		g.translate(x + 8, y + 8);
		Vec2I centerCoords = getCenterCoords(scene);
		
		String playerId = getPlayerPos();
		String selectionId = getSelectionId();
		
		if (centerCoords == null) {
			g.setTransform(t);
			return;
		}
		int centerX = centerCoords.x;
		int centerY = centerCoords.y;
	
		Vec2I centerDiff = Vec2I.ZERO;
		if (isCenter()) {
			Vec2I size = getMapSize();
			centerX = size.x / 2 - (1 - size.x % 2);
			centerY = size.y / 2 - (1 - size.y % 2);
			centerDiff = new Vec2I((size.x % 2) * sceneW / 2,
			                       (size.y % 2) * sceneH / 2);
		}
		boolean anyUnvisible = false;
		
		for (int dx = -mapW + 1; dx <= mapW - 1; ++dx) {
			for (int dy = -mapH + 1; dy <= mapH - 1; ++dy) {
				int rx = centerX + dx, ry = centerY + dy;
	
				String id = getSceneId(rx, ry);
				SceneMappingLinks data = pd.getMappingData(id);
				// Only cells walked by the window loop and inside the map bounds count, so the map
				// is marked fully visited when every such cell is visited.
				if (!isVisited(id,data) &&
				    rx >= 0 && rx < getMapSize().x && ry >= 0 && ry < getMapSize().y)
					anyUnvisible = true;
				int sx = (dx + mapW) * sceneW - w / 2 + centerDiff.x;
				int sy = (dy + mapH) * sceneH - h / 2 + centerDiff.y;
				
				Pindxed c;
				boolean player = false, quest = false, selection = false;
				// One case per cell, in priority order: highlighted scene, then next dungeon, then
				// player, then selection; a cell matching none gets nothing.
				if (highlight && id.equals(scene.id)) {
					c = new Pindxed(2, 2, 2, 2);
					quest = true;
				}
				else if (!highlight && id.equals(nextDungeon)) {
					c = new Pindxed(2, 2, 2, 2);
					quest = true;
				}
				else if (id.equals(playerId)) {
					c = new Pindxed(Pindxed.darken(playerPindx), playerPindx);
					player = true;
				}
				else if (id.equals(selectionId)) {
					c = new Pindxed(Pindxed.darken(playerPindx), playerPindx);
					selection = true;
				}
				else
					continue;

				// On non-blink ticks the room's icons are redrawn in the highlight colours over
				// the base layer.
				if (!blink)
					drawRoomIcons(g, sf, sx, sy, data, id, c);

				if (quest)
					drawIndicator(g, sx, sy, getQuestIndicator());
				if (selection)
					drawIndicator(g, sx, sy, getSelectionIndicator());
				if (player)
					drawIndicator(g, sx, sy, getPlayerIndicator());
			}
		}
		
		markFullyVisited(!anyUnvisible);
		g.setTransform(t);		
	}
	
	/**
	 * Bobs the indicator vertically: the phase is (tick + hashCode) mod 64 ticks and sin(phase *
	 * pi / 16) repeats every 32 ticks. Because the compound assignment casts back to int, the
	 * sprite moves by at most one pixel, and the hash keeps different indicators out of step.
	 */
	protected void drawIndicator(Graphics2D g, int sx, int sy, ISprite indicator) {
		int quadrant = 4;
		double offset = Math.sin((vd.getTickNum() + indicator.hashCode()) % (16 * quadrant) * Math.PI / ((double)(4 * quadrant)));
		sy -= offset;
		AffineTransform t = g.getTransform();
		g.translate(sx, sy);
		indicator.draw();
		g.setTransform(t);
	}

	protected static Map<String, IPindxed> getSceneColorCache() {
		if (sceneColorCache == null)
		{
			sceneColorCache = new HashMap<String, IPindxed>();
		}
		return sceneColorCache;
	}

	/**
	 * Returns null when the scene is missing or has no primary biome.
	 */
	protected String getSceneBiome(String id)
	{
		Scene scene = getScene(id);
		if (scene != null && scene.getPrimaryBiome() != null)
			return scene.getPrimaryBiome().id();
		else
			return null;
	}
		
	/**
	 * A missing scene inside the map bounds is filled with the ungenerated colour, and one outside
	 * the bounds gets the no-data set. Otherwise the biome's mapIconColor is used, or else a
	 * colour taken from the most common walkable tile and its most common appearance.
	 */
	protected IPindxed getSceneColor(String id, int rx, int ry) {
		getSceneColorCache();
		Scene scene = getScene(id);
		if (scene == null) {
			if (rx >= 0 && ry >= 0 && rx < getMapSize().x && ry < getMapSize().y)
				return Pindxed.filled(MAP_UNGENERATED);
			else
				return new Pindxed(MAP_NODATA_PINDX,
				                   MAP_UNVISITED_PINDX,
				                   MAP_VISITED_PINDX,
				                   1365);
		}
		IPindxed color = null;
		if (scene.getPrimaryBiome() != null) {
			Biome biome = scene.getPrimaryBiome();
			if (biome.config().has("mapIconColor")) {
				color = Pindxed.fromJSON(biome.config().get("mapIconColor"));
			}
		}
		if (color == null) {
			// most common walkable tile, then its most common appearance
			Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
			for (int x = 0; x < scene.getWidth(); ++x) {
				for (int y = 0; y < scene.getHeight(); ++y) {
					Block block = scene.getBlockBounded(x, y);
					if (block.isWalkable()) {
						int index = block.getIndex();
						if (!counts.containsKey(index))
							counts.put(index, 1);
						else
							counts.put(index, counts.get(index) + 1);
					}
				}
			}
			
			Integer tileIndex = Util.maxKey(counts);
			// A scene with no walkable blocks falls back to tile index 0; the appearance search
			// below does the same.
			if (tileIndex == null)
				tileIndex = 0;
				
			counts = new TreeMap<Integer, Integer>();
			for (int x = 0; x < scene.getWidth(); ++x) {
				for (int y = 0; y < scene.getHeight(); ++y) {
					Block block = scene.getBlockBounded(x, y);
					if (block.getIndex() == tileIndex) {
						int appearance = block.getAppearanceIndex();
						if (!counts.containsKey(appearance))
							counts.put(appearance, 1);
						else
							counts.put(appearance, counts.get(appearance) + 1);
					}				
				}		
			}
				
			Integer appearanceIndex = Util.maxKey(counts);
			if (appearanceIndex == null)
				appearanceIndex = 0;
			
			TileDrawer td = new TileDrawer(vd, g, palette, world, scene);
			color = td.getColor(tileIndex, appearanceIndex);
			
		}		
		// Only slot 2 of the source colour is used, expanded into darker, itself and lighter to
		// match drawRoom's unmapped, mapped and visited slots; slot 3 is a fixed index.
		return new Pindxed(Pindxed.darken(color.getPindx2()),
		                   color.getPindx2(),
		                   Pindxed.lighten(color.getPindx2()),
		                   1365);
	}
}
