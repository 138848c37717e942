/*
 * Loads a map section from a Tiled JSON export and stamps it into a world through an
 * IMapSectionPlacer. The constructor runs load. Load reads the tile size and map properties and
 * registers tilesets, recording their first global ids and the per-tile properties of object
 * tilesets. It then walks the layers in order, filling a grid of block indices, turning object
 * entries and object tiles into MapObject subclasses, and recording named labels. flip can mirror
 * the grid, labels and objects before placement. place writes every non-air cell first and then
 * lets each MapObject act in read order with one Decorations seeded from the placer's random
 * source, so objects override tiles.
 */
package net.dorneto.inceptus.generator.tmx;

import assets.Assets;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Selection;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.generator.dungeon.DungeonMonster;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;
import net.dorneto.json.JSONUtil;

/**
 * Load fills all state once from the constructor. After that, only flip changes the tiles, labels
 * and object positions, and place reads them without changing the section.
 */
public class TMXMapSection implements IMapSection {

    /**
     * Picks random floor, obstacle and wall block indices from the name lists in
     * /generation/tmx.json. Each pick builds its own new Random from the seed and the caller's
     * index, so a pick does not depend on how many picks came before it.
     */
    public static class Decorations
    {
        private Selection<String> floors;
        private Selection<String> obstacles;
        private Selection<String> walls;
        private long seed;
        
        public Decorations(long seed) {
            this.seed = seed;
            JSON js = Assets.getInstance().getLoader(JSONLoader.class).get("/generation/tmx.json");
            floors = js.get(JSONUtil.cSelection(JSON.cString), "randomFloors");
            obstacles = js.get(JSONUtil.cSelection(JSON.cString), "randomObstacles");
            walls = js.get(JSONUtil.cSelection(JSON.cString), "randomWalls");
        }
        
        public int randomFloor(int varHash) {
            // The index is shifted into the high 32 bits and added to the seed. For seed 10 and
            // varHash 2 this gives 10 + 8589934592, so two objects with equal index draw from
            // identically seeded generators.
            String block = RandUtil.choice(new Random(seed + ((long)varHash << 32)), floors);
            // The chosen block name is turned into its registry index, the same kind of value the
            // tile grid holds and Block.reset takes.
            return Assets.getInstance().getRegistry(BlockRegistry.class).get(block).getIndex();
        }
        
        public int randomObstacle(int varHash) {
            String block = RandUtil.choice(new Random(seed + ((long)varHash << 32)), obstacles);
            return Assets.getInstance().getRegistry(BlockRegistry.class).get(block).getIndex();
        }
        
        public int randomWall(int varHash) {
            String block = RandUtil.choice(new Random(seed + ((long)varHash << 32)), walls);
            return Assets.getInstance().getRegistry(BlockRegistry.class).get(block).getIndex();
        }
    }

    /**
     * Positions and sizes are in tile units: pixel values divided by tile size, with fractions
     * kept. The position is the top-left corner of the object's box.
     */
    public static abstract class MapObject
    {
        public final String name;
        public Vec2D position;
        public Vec2D size;
        
        public MapObject(String name, Vec2D position, Vec2D size) {
            this.name = name;
            this.position = position;
            this.size = size;
        }
        
        /**
         * Called by the section's place after every tile cell is written. dec is one instance
         * shared by all objects of that placement.
         */
        abstract public void place(Decorations dec, IMapSectionPlacer placer);

        /**
         * Holds only when assertions are enabled: every listed name must be a property key. With
         * assertions off, nothing is checked.
         */
        protected static void checkPropertiesAllSet(JSON properties, String... propNames) {
            assert properties.keySet().containsAll(Arrays.asList(propNames));
        }

        /**
         * Holds only when assertions are enabled: every property key must be one of the listed
         * names, so an unknown key fails while a missing listed one passes.
         */
        protected static void checkPropertiesAnySet(JSON properties, String... propNames) {
            assert Arrays.asList(propNames).containsAll(properties.keySet());
        }

        /**
         * Both checks together require the key set to equal the list exactly. Called with no
         * names, it demands that the object has no properties.
         */
        protected static void checkProperties(JSON properties, String... propNames) {
            checkPropertiesAllSet(properties, propNames);
            checkPropertiesAnySet(properties, propNames);
        }
	
	/**
	 * An absent key counts as 0. For example, x = 40 with tw = 16 gives 2.5, so sub-tile offsets
	 * survive.
	 */
	protected static Vec2D getVec2D(int tw, int th, JSON json, String xp, String yp) {
	    return new Vec2D((json.getInt(xp, 0)+0.0)/tw, (json.getInt(yp, 0)+0.0)/th);
	}
        
	/**
	 * Mirrors the box inside a region of the given size in tiles. Width 10, x = 2 and box width 3
	 * give 10 - 3 - 2 = 5, so cells 2..4 map to 5..7. Size is unchanged.
	 */
	public void flip(boolean horiz, boolean vert, Vec2I size) {
	    this.position = new Vec2D(
		horiz ? size.x - this.size.x - this.position.x : this.position.x,		
		vert ? size.y - this.size.y - this.position.y : this.position.y);
	}
    }

    /**
     * Places nothing itself. Its name, center and sceneOnly flag are read back through
     * getRedirects.
     */
    public static class RedirectObject extends MapObject
    {
        /**
         * Stays false unless the sceneOnly property is present.
         */
        public boolean sceneOnly;
        
        public RedirectObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }
        
        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
        }
        
        /**
         * sceneOnly is the only property allowed, and it is optional.
         */
        public static RedirectObject fromJSON(int tw, int th, JSON json) {
            JSON props = getProperties(json);
            checkPropertiesAnySet(props, "sceneOnly");
            RedirectObject obj = new RedirectObject(
        	json.getString("name"),
        	getVec2D(tw, th, json, "x", "y"),
        	getVec2D(tw, th, json, "width", "height"));
            if (props.has("sceneOnly"))
        	obj.sceneOnly = props.getBoolean("sceneOnly");
            return obj;
        }
    }

    /**
     * Spawns one NPC mob per placement, running the deferred script and optional death hook.
     */
    public static class NPCObject extends MapObject
    {
        public final ScriptHook.Deferred script;
        public ScriptHook.Deferred onDeath;
        /**
         * Split on a plain comma, so spaces around the names are kept.
         */
        public String tags[];
        
        public NPCObject(String name, Vec2D position, Vec2D size, ScriptHook.Deferred script) {
            super(name, position, size);
            this.script = script;
        }
        
        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            // The mob goes to the box center. The center's whole cell picks the scene and its
            // in-scene offset, and the fractional part is added back. Center (3.5, 4.5) uses cell
            // (3, 4) and adds (0.5, 0.5) to that cell's offset.
            Vec2D mobPos = position.add(size.multiply(0.5));
            Vec2I wPos = mobPos.floor();
            Vec2D mobPos1 = mobPos.subtract(new Vec2D(wPos));
            Scene scene = placer.scene(wPos);
            Vec2I offset = placer.offsetWithinScene(wPos);
            // The id is made for the same scene the mob is added to below.
            NPCMob mob = new NPCMob(placer.makeDeterministicMobId(scene));
            // A new ScriptHook bound to this mob is built on each placement, so mobs placed from
            // the same object do not share a hook.
            mob.setScript(new ScriptHook(mob, script));
            mob.setPosition(mobPos1.add(offset.x, offset.y));
            if (tags != null) mob.setTags(tags);
            if (onDeath != null) mob.setOnDeath(new ScriptHook(mob, onDeath));
            scene.addMob(mob);
        }
        
        public static NPCObject fromJSON(int tw, int th, JSON json) {
            JSON props = getProperties(json);
            // With assertions on, the properties must be exactly script, tags and onDeath.
            checkProperties(props, "script", "tags", "onDeath");
            NPCObject obj = new NPCObject(
        	json.getString("name"),
        	getVec2D(tw, th, json, "x", "y"),
        	getVec2D(tw, th, json, "width", "height"),
        	ScriptHook.Deferred.fromString(props.getString("script")));
            if (props.has("tags")) obj.tags = props.getString("tags").split(",");
            if (props.has("onDeath")) obj.onDeath = ScriptHook.Deferred.fromString(props.getString("onDeath"));
            return obj;
        }
    }

    /**
     * Applies a replacement index, script hooks and flags to every block under its rectangle.
     */
    public static class BlockObject extends MapObject
    {
        public ScriptHook.Deferred onPlayerPush;
        public ScriptHook.Deferred onPlayerTouch;
        public ScriptHook.Deferred onPlayerInteract;
        public ScriptHook.Deferred onEnemiesDefeated;
        public ScriptHook.Deferred onLoot;
        public ScriptHook.Deferred onSceneLoad;
        /**
         * Written to each block even when the property is absent, in which case the value is 0.
         */
        public byte extra;
        /**
         * -1 means keep the block's current appearance.
         */
        public byte altTilesheet = -1;
        /**
         * Unlike altTilesheet, -1 is still passed to setVariant when the property is absent.
         */
        public byte variant = -1;
        /**
         * -1 means keep the block that the tile layers placed.
         */
        public int index = -1;
        public boolean glitchedGraphic, glitched, looted;
        
        public BlockObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }
        
        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            // The rectangle is the floored position and size. An object from readTilesetObject is
            // one tile wide and tall, so it covers one cell.
            for (Block block : placer.blocksWithin(position.floor(), size.floor())) {
        	// Only a non-negative index replaces the block. The hooks below are set only when
        	// present, so a block keeps any hooks it already had for the missing ones.
        	if (index != -1) block.reset(index);
        	if (onPlayerPush != null)
        	    block.setOnPlayerPush(new ScriptHook(block, onPlayerPush));
        	if (onPlayerTouch != null)
        	    block.setOnPlayerTouch(new ScriptHook(block, onPlayerTouch));
        	if (onPlayerInteract != null)
        	    block.setOnPlayerInteract(new ScriptHook(block, onPlayerInteract));
        	if (onEnemiesDefeated != null)
        	    block.setOnEnemiesDefeated(new ScriptHook(block, onEnemiesDefeated));
        	if (onLoot != null)
        	    block.setOnLoot(new ScriptHook(block, onLoot));
        	if (onSceneLoad != null)
        	    block.setOnSceneLoad(new ScriptHook(block, onSceneLoad));
	        // extra, the three flags and variant are set unconditionally, so unset properties
	        // overwrite the block with 0, false or -1.
	        block.setExtra(extra);
	        block.setGlitchedGraphic(glitchedGraphic);
	        block.setGlitch(glitched);
	        block.setLooted(looted);
	        if (altTilesheet != -1)
		    block.setAppearanceIndex(altTilesheet);
		block.setVariant(variant);
            }
        }
        
        /**
         * Every value is read as a string and parsed. Byte.parseByte throws NumberFormatException
         * outside -128..127, and Boolean.parseBoolean yields false for anything other than "true"
         * in any case.
         */
        public static BlockObject fromJSON(int tw, int th, JSON json) {
            JSON props = getProperties(json);
            checkPropertiesAnySet(props, "onPlayerPush", "onPlayerTouch", "onPlayerInteract", "onEnemiesDefeated",
        	    "onLoot", "onSceneLoad", "extra", "glitchedGraphic", "glitched", "looted", "altTilesheet", "variant",
			"index");
            BlockObject obj = new BlockObject(
        	json.getString("name"),
        	getVec2D(tw, th, json, "x", "y"),
        	getVec2D(tw, th, json, "width", "height"));
            if (props.has("onPlayerPush"))
        	obj.onPlayerPush = ScriptHook.Deferred.fromString(props.getString("onPlayerPush"));
            if (props.has("onPlayerTouch"))
        	obj.onPlayerTouch = ScriptHook.Deferred.fromString(props.getString("onPlayerTouch"));
            if (props.has("onPlayerInteract"))
        	obj.onPlayerInteract = ScriptHook.Deferred.fromString(props.getString("onPlayerInteract"));
            if (props.has("onEnemiesDefeated"))
        	obj.onEnemiesDefeated = ScriptHook.Deferred.fromString(props.getString("onEnemiesDefeated"));
            if (props.has("onSceneLoad"))
        	obj.onSceneLoad = ScriptHook.Deferred.fromString(props.getString("onSceneLoad"));
            if (props.has("onLoot"))
        	obj.onLoot = ScriptHook.Deferred.fromString(props.getString("onLoot"));
            if (props.has("extra"))
        	obj.extra = Byte.parseByte(props.getString("extra"));
            if (props.has("glitchedGraphic"))
        	obj.glitchedGraphic = Boolean.parseBoolean(props.getString("glitchedGraphic"));
            if (props.has("glitched"))
        	obj.glitched = Boolean.parseBoolean(props.getString("glitched"));
            if (props.has("looted"))
                obj.looted = Boolean.parseBoolean(props.getString("looted"));
            if (props.has("altTilesheet"))
        	obj.altTilesheet = Byte.parseByte(props.getString("altTilesheet"));
            if (props.has("variant"))
        	obj.variant = Byte.parseByte(props.getString("variant"));
            if (props.has("index"))
        	obj.index = Integer.parseInt(props.getString("index"));
            return obj;
        }
    }

    /**
     * Drops the item whose registry id is the object name, generating a new item on each
     * placement.
     */
    public static class PickupObject extends MapObject
    {
        /**
         * Boxed so that null means leave the mob's default fall behaviour alone.
         */
        private Boolean fallFromSky;
        private ScriptHook.Deferred onPickUp;

        public PickupObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }
        
        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            Vec2D mobPos = position.add(size.multiply(0.5));
            Vec2I wPos = mobPos.floor();
            Vec2D mobPos1 = mobPos.subtract(new Vec2D(wPos));
            Scene scene = placer.scene(wPos);
            Vec2I offset = placer.offsetWithinScene(wPos);
            GameItem item = ItemRegistry.generate(name);
            PickupMob mob = new PickupMob(placer.makeDeterministicMobId(scene), item);
            mob.setPosition(mobPos1.add(offset.x, offset.y));
            if (fallFromSky != null) mob.setFallFromSky(fallFromSky);
            if (onPickUp != null) mob.setOnAfterPickedUp(new ScriptHook(mob, onPickUp));
            scene.addMob(mob);
        }
        
        public static PickupObject fromJSON(int tw, int th, JSON json) {
            JSON props = getProperties(json);
            checkProperties(props, "fallFromSky", "onPickUp");
            PickupObject obj = new PickupObject(
        	json.getString("name"),
        	getVec2D(tw, th, json, "x", "y"),
        	getVec2D(tw, th, json, "width", "height"));
            if (props.has("fallFromSky")) obj.fallFromSky = Boolean.parseBoolean(props.getString("fallFromSky"));
            if (props.has("onPickUp")) obj.onPickUp = ScriptHook.Deferred.fromString(props.getString("onPickUp"));
            return obj;
        }
    }

    /**
     * The object name must equal a DungeonMonster constant. valueOf throws
     * IllegalArgumentException otherwise, but only when place runs, not at load.
     */
    public static class MonsterObject extends MapObject
    {
        private boolean glitched;
        private String drop;
        /**
         * Boxed so that null means keep the state the monster is created with.
         */
        private Integer initialState;

        public MonsterObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }

        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            Vec2D mobPos = position.add(size.multiply(0.5));
            Vec2I wPos = mobPos.floor();
            Vec2D mobPos1 = mobPos.subtract(new Vec2D(wPos));
            Scene scene = placer.scene(wPos);
            Vec2I offset = placer.offsetWithinScene(wPos);
            Mob mob = DungeonMonster.valueOf(name).create(scene, true);
            mob.setPosition(mobPos1.add(offset.x, offset.y));
            if (glitched) mob.setGlitched(true);
            // A new item is generated per placement from the drop id.
            if (drop != null) mob.setCustomDrop(ItemRegistry.generate(drop));
            if (initialState != null) mob.setState(initialState);
            scene.addMob(mob);
        }

        public static MonsterObject fromJSON(int tw, int th, JSON json) {
            JSON props = getProperties(json);
            checkProperties(props, "glitched", "drop", "initialState");
            MonsterObject obj = new MonsterObject(
        	    json.getString("name"),
        	    getVec2D(tw, th, json, "x", "y"),
        	    getVec2D(tw, th, json, "width", "height"));
            if (props.has("glitched")) obj.glitched = Boolean.parseBoolean(props.getString("glitched"));
            if (props.has("drop")) obj.drop = props.getString("drop");
            if (props.has("initialState")) obj.initialState = Integer.parseInt(props.getString("initialState"));
            return obj;
        }
    }

    /**
     * The object name must equal a Pet.Kind constant. Otherwise valueOf throws during place.
     */
    public static class PetObject extends MapObject
    {
        public PetObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }

        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            Vec2D mobPos = position.add(size.multiply(0.5));
            Vec2I wPos = mobPos.floor();
            Vec2D mobPos1 = mobPos.subtract(new Vec2D(wPos));
            Scene scene = placer.scene(wPos);
            Vec2I offset = placer.offsetWithinScene(wPos);
            Pet.Kind kind = Pet.Kind.valueOf(name);
            Pet pet = new Pet(kind);
            // The mob is built from the scene first, then bound to the pet as its parent before it
            // is positioned and added.
            Mob mob = pet.createMob(scene);
            pet.setParent(mob);
            mob.setPosition(mobPos1.add(offset.x, offset.y));
            scene.addMob(mob);
        }

        public static PetObject fromJSON(int tw, int th, JSON json) {
            JSON props = getProperties(json);
            checkProperties(props); // no props
            return new PetObject(
        	    json.getString("name"),
        	    getVec2D(tw, th, json, "x", "y"),
        	    getVec2D(tw, th, json, "width", "height"));
        }
    }

    /**
     * Marks only the cell at the box's top-left. Its size is ignored.
     */
    public static class PointOfInterestObject extends MapObject
    {
        public PointOfInterestObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }

        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            // The int cast truncates, so (3.75, 2.2) marks cell (3, 2).
            placer.markPointOfInterest((int) position.x, (int) position.y);
        }

        public static PointOfInterestObject fromJSON(int tw, int th, JSON json) {
            JSON props = getProperties(json);
            checkProperties(props); // no props
            return new PointOfInterestObject(
        	    json.getString("name"),
        	    getVec2D(tw, th, json, "x", "y"),
        	    getVec2D(tw, th, json, "width", "height"));
        }
    }

    /**
     * Marks every cell of the floored rectangle as reachable.
     */
    public static class ReachableObject extends MapObject
    {
        public ReachableObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }

        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            for (Vec2I p : placer.posWithin(position.floor(), size.floor()))
        	placer.markReachable(p.x, p.y);
        }

        public static ReachableObject fromJSON(int tw, int th, JSON json) {
            JSON props = getProperties(json);
            checkProperties(props); // no props
            return new ReachableObject(
        	    json.getString("name"),
        	    getVec2D(tw, th, json, "x", "y"),
        	    getVec2D(tw, th, json, "width", "height"));
        }
    }
    /**
     * Accepts both Tiled property layouts: an object used as is, or an array of {name, value}
     * entries. [{"name":"index","value":"2"}] becomes {"index":"2"}. With no properties, it
     * returns an empty object rather than null.
     */
    protected static JSON getProperties(JSON json) {
        if (!json.has("properties")) return JSON.object();
        JSON props = json.get("properties");
        if (props.isObject()) return props;
        JSON val = JSON.object();
        for (JSON prop : props.iterateArray()) {
            // put's return value is reassigned, so the loop works whether put changes val in place
            // or returns a new object.
            val = val.put(prop.getString("name"), prop.get("value"));
        }
        return val;
    }

    /**
     * An image drawn into a scene. Depending on topRows it goes below the scene, above it, or
     * split between the two.
     */
    public static class ImageLayerObject extends MapObject
    {
	public Picture picture;
	public String blendMode;
	/**
	 * Counts tile rows from the top of the image that go on the top layer. 0 or less means all
	 * bottom, and the image height or more means all top.
	 */
	public double topRows;
	/**
	 * Hides MapObject.size. fromJSON gives both fields the same value: place reads this one, and
	 * the inherited flip reads the other.
	 */
	public Vec2D size;
	/**
	 * A tile offset from the image's top-left to the cell used to choose the scene. It defaults to
	 * (0, 0).
	 */
	public Vec2D origin;
	/**
	 * Tile pixel size, kept to turn tile-unit sizes back into crop rectangles in pixels.
	 */
	public int tw, th;
	public boolean drawOverNeighborScenes;
	
	public ImageLayerObject(String name, Vec2D position, Vec2D size) {
	    super(name, position, size);
	}

	@Override public void place(Decorations dec, IMapSectionPlacer placer) {
	    // The index of the image's last tile row. A height of 3 gives 2, and a fractional height
	    // is truncated first.
	    int corner = (int)size.y - 1;
            // The anchor cell is the top-left cell plus origin, moved down to the last row. That
            // cell's scene receives the image, and subtracting offset0 turns its in-scene cell
            // back into the image's top-left. With origin (0, 0), height 3 and an anchor offset of
            // (5, 9), the top-left is (5, 7).
            Vec2I offset0 = origin.floor().add(0, corner);
            Scene scene = placer.scene(position.floor().add(offset0));
            Vec2I offset = placer.offsetWithinScene(position.floor().add(offset0)).subtract(offset0);
            // The sub-tile part of the position is added back, because only the floored cell went
            // through the placer.
            Vec2D posFraction = position.subtract(position.floor().toVec2D());
            Vec2D posInScene = offset.toVec2D().add(posFraction);
            if (topRows <= 0) {
                scene.addBottomImageLayer(new Scene.ImageLayer(picture, posInScene, blendMode, drawOverNeighborScenes));
            } else if (topRows >= size.y) {
                scene.addTopImageLayer(new Scene.ImageLayer(picture, posInScene, blendMode, drawOverNeighborScenes));
            } else {
                // Crop rectangles are in pixels. With 16-pixel tiles, a 2×3-tile image and topRows
                // 1, the top crop is 32×16 at y 0 and the bottom crop is 32×32 at y 16.
                Picture topPart = new Pictures.Crop(picture, new Rect2I(0, 0, (int) (size.x * tw), (int) (topRows * th)));
                Picture bottomPart = new Pictures.Crop(picture, new Rect2I(0, (int) (topRows * th), (int) (size.x * tw), (int) (size.y * th - topRows * th)));
                scene.addTopImageLayer(new Scene.ImageLayer(topPart, posInScene, blendMode, drawOverNeighborScenes));
                // The bottom part is drawn topRows tiles lower, so the two halves line up where
                // the image was split.
                scene.addBottomImageLayer(new Scene.ImageLayer(bottomPart, posInScene.add(0, topRows), blendMode, drawOverNeighborScenes));
            }
	}
	
	/**
	 * path is the map's resource path. The image is resolved relative to its folder, with
	 * backslashes turned into slashes, and the position comes from the layer's offsetx and
	 * offsety.
	 */
	public static ImageLayerObject fromJSON(String path, int tw, int th, JSON json) {
	    String imagePath = new File(path).getParent().replace("\\", "/");
	    imagePath += "/" + json.getString("image");
	    Pictures.Image image = new Pictures.Image(imagePath);
	    Vec2I sizeP = Assets.getInstance().getLoader(ImageLoader.class).getSize(image);
	    // The size in tiles comes from the image's pixel size. A 48×32 image with 16-pixel tiles
	    // is 3×2.
	    Vec2D size = new Vec2D((sizeP.x+0.0)/tw, (sizeP.y+0.0)/th);
	    ImageLayerObject obj = new ImageLayerObject(
		    json.getString("name"),
		    getVec2D(tw, th, json, "offsetx", "offsety"),
		    size);
	    obj.picture = image;
	    JSON props = getProperties(json);
	    obj.blendMode = props.optString("blendMode");
	    // Absent means "0", so the whole image goes to the bottom layer.
	    obj.topRows = Double.parseDouble(props.getString("topRows", "0"));
	    obj.size = size;
	    obj.tw = tw;
	    obj.th = th;
	    // origin is stored as a JSON string and parsed into a Vec2D.
	    if (props.has("origin"))
		obj.origin = JSON.parse(props.getString("origin")).as(JSONUtil.cVec2D);
	    else
		obj.origin = new Vec2D(0, 0);
	    obj.drawOverNeighborScenes = props.getBoolean("drawOverNeighborScenes", true);
	    return obj;
	}
	
	/**
	 * Besides moving the box, this wraps the picture in a Flip, so each call adds one more wrapper
	 * on top of the previous ones.
	 */
	@Override public void flip(boolean horiz, boolean vert, Vec2I size) {
	    super.flip(horiz, vert, size);
	    picture = new Pictures.Flip(picture, horiz, vert);
	}
    }

    /**
     * Sets palette, load script, music and tags on the scene that owns the box's top-left cell.
     * Only non-null values are applied.
     */
    public static class SceneObject extends MapObject
    {
        public String paletteKind;
        public ScriptHook.Deferred onSceneLoad;
        public String music;
        public String[] tags;

        public SceneObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }

        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            Scene scene = placer.scene(position.floor());
            if (paletteKind != null)
        	scene.setPaletteKind(Scene.PaletteKind.valueOf(paletteKind));
            if (onSceneLoad != null)
        	scene.setOnSceneLoad(new ScriptHook(scene, onSceneLoad));
            if(music != null)
                scene.setMusic(music);
            // The tags are added to the scene's existing tags rather than replacing them. They are
            // split on a plain comma.
            if(tags != null)
        	scene.getTags().addAll(Arrays.asList(tags));
        }

        public static SceneObject fromJSON(int tw, int th, JSON json) {
            SceneObject obj = new SceneObject(
        	    json.getString("name"),
        	    getVec2D(tw, th, json, "x", "y"),
        	    getVec2D(tw, th, json, "width", "height"));
            JSON props = getProperties(json);
            checkPropertiesAnySet(props, "paletteKind", "onSceneLoad", "music", "tags");
            // When absent, paletteKind and music stay null, and place then skips them.
            obj.paletteKind = props.optString("paletteKind");
	    if (props.has("onSceneLoad"))
        	obj.onSceneLoad = ScriptHook.Deferred.fromString(props.getString("onSceneLoad"));
            obj.music = props.optString("music");
            if (props.has("tags")) obj.tags = props.getString("tags").split(",");
            return obj;
        }
    }
    /**
     * Replaces only the single cell at the floored position with a random floor. The box size is
     * ignored.
     */
    public static class RandomFloorObject extends MapObject
    {
        /**
         * Passed to Decorations as the variation key. Objects with the same index get the same
         * floor within one placement.
         */
        private int index;

        public RandomFloorObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }

        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            placer.block(position.floor()).reset(dec.randomFloor(index));
        }

        public static RandomFloorObject fromJSON(int tw, int th, JSON json) {
            RandomFloorObject obj = new RandomFloorObject(
        	    json.getString("name"),
        	    getVec2D(tw, th, json, "x", "y"),
        	    getVec2D(tw, th, json, "width", "height"));
            JSON props = getProperties(json);
            checkPropertiesAnySet(props, "index");
            // The index property is read unconditionally, since every RandomFloor object is
            // expected to carry it.
            obj.index = Integer.parseInt(props.getString("index"));
            return obj;
        }
    }
    /**
     * Works like RandomFloorObject but picks from the obstacle list.
     */
    public static class RandomObstacleObject extends MapObject
    {
        private int index;
        
        public RandomObstacleObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }

        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            placer.block(position.floor()).reset(dec.randomObstacle(index));
        }

        public static RandomObstacleObject fromJSON(int tw, int th, JSON json) {
            RandomObstacleObject obj = new RandomObstacleObject(
        	    json.getString("name"),
        	    getVec2D(tw, th, json, "x", "y"),
        	    getVec2D(tw, th, json, "width", "height"));
            JSON props = getProperties(json);
            checkPropertiesAnySet(props, "index");
            obj.index = Integer.parseInt(props.getString("index"));
            return obj;
        }
    }
    /**
     * Works like RandomFloorObject but picks from the wall list.
     */
    public static class RandomWallObject extends MapObject
    {
        private int index;
        
        public RandomWallObject(String name, Vec2D position, Vec2D size) {
            super(name, position, size);
        }

        @Override public void place(Decorations dec, IMapSectionPlacer placer) {
            placer.block(position.floor()).reset(dec.randomWall(index));
        }

        public static RandomWallObject fromJSON(int tw, int th, JSON json) {
            RandomWallObject obj = new RandomWallObject(
        	    json.getString("name"),
        	    getVec2D(tw, th, json, "x", "y"),
        	    getVec2D(tw, th, json, "width", "height"));
            JSON props = getProperties(json);
            checkPropertiesAnySet(props, "index");
            obj.index = Integer.parseInt(props.getString("index"));
            return obj;
        }
    }
    
    /**
     * A non-static view over the enclosing section's mapProperties. That field stays null when the
     * map file has no properties.
     */
    public class MapProperties
    {
        public boolean has(String key) { return mapProperties.has(key); }
        
        public String getString(String key) { return mapProperties.getString(key); }
        
        /**
         * Parses the string stored under key with Pindxed.fromString.
         */
        public Pindxed getPindxed(String key) { return Pindxed.fromString(getString(key)); }
    }
    
    /**
     * Converts between a semicolon-separated string and an array of Pindxed values.
     */
    public static class PindxedArrayConverter implements JSON.Converter<Pindxed[]>
    {
        @Override public Pindxed[] fromJSON(JSON json) throws JSONException {
            // Each piece is passed to Pindxed.fromString exactly as split, with no trimming.
            String[] ss = json.asString().split(";");
            Pindxed[] ret = new Pindxed[ss.length];
            for (int i = 0; i < ss.length; ++i) ret[i] = Pindxed.fromString(ss[i]);
            return ret;
        }

        /**
         * Pieces are joined with "; ".
         */
        @Override public JSON toJSON(Pindxed[] p) {
            String[] ss = new String[p.length];
            for (int i = 0; i < p.length; ++i) ss[i] = p[i].toString();
            return new JSON(StringUtil.join("; ", ss));
        }

        /**
         * Builds arrays whose elements are Pindxed arrays.
         */
        @Override public Pindxed[][] newArray(int length) {
            return new Pindxed[length][];
        }
    }
    
    /**
     * Converts between a comma-separated string and a String array.
     */
    public static class StringArrayConverter implements JSON.Converter<String[]>
    {
        @Override public String[] fromJSON(JSON json) throws JSONException {
            // The regex consumes a comma plus at most one following space, so "a, b,c" yields [a,
            // b, c]. Writing joins with ", ", which reads back the same.
            return json.asString().split(", ?");
        }

        @Override public JSON toJSON(String[] val) {
            return new JSON(StringUtil.join(", ", val));
        }

        @Override public String[][] newArray(int length) {
            return new String[length][];
        }
    }
    
    /**
     * Shared instances; neither converter holds any state.
     */
    public final static PindxedArrayConverter cPindxedArray = new PindxedArrayConverter();
    public final static StringArrayConverter cStringArray = new StringArrayConverter();
    
    /**
     * The resource path the map was loaded from. ImageLayerObject also uses it to locate images.
     */
    protected String resPath;
    /**
     * The exact set of label names validate requires.
     */
    protected String[] expectedLabels;
    
    /**
     * Holds a block index per cell, or null for air.
     */
    protected Array2D<Integer> tiles;
    /**
     * Kept in read order, which is the order place applies them.
     */
    protected List<MapObject> mapObjects;
    /**
     * Label positions and sizes in whole tiles, with the same keys in both maps.
     */
    protected Map<String, Vec2I> labels;
    protected Map<String, Vec2I> labelSizes;
    /**
     * Null until the first tile layer sets them.
     */
    protected Integer width, height;
    protected JSON mapProperties;
    /**
     * The first global id of each tileset, in file order.
     */
    protected List<Integer> tilesetFirstGIDs;
    protected int tileWidth;
    protected int tileHeight;
    /**
     * Per-tile properties of object tilesets, keyed by global tile id.
     */
    protected Map<Integer, JSON> tilesetObjects;
    
    /**
     * Loads and validates at once. Afterwards the map's labels must equal expectedLabels exactly,
     * though this is checked only when assertions are on.
     */
    public TMXMapSection(String resourcePath, String... expectedLabels) {
        this.resPath = resourcePath;
        this.expectedLabels = expectedLabels;
        load();
    }
    
    public String path() { return resPath; }
    
    public JSON properties() { return mapProperties; }
    
    /**
     * Turns a global tile id into an index inside its tileset, or null for air.
     */
    protected Integer translateTileGID(int gid) {
        // This mask clears the top three bits, which Tiled uses as flip flags, leaving the raw id.
        int FLIP_BITS = 0x1FFFFFFF;
        gid &= FLIP_BITS;
        /* air */
        if (gid == 0) return null;
        assert tilesetFirstGIDs != null && tilesetFirstGIDs.size() > 0;
        // Finds the largest first id not above gid. With first ids [1, 257], gid 300 yields 43 and
        // gid 5 yields 4. Starting at 1 covers the single-entry list load adds when there are no
        // tilesets.
        int firstGID = 1;
        for (int g : tilesetFirstGIDs) {
            if (g <= gid && g > firstGID)
        	firstGID = g;
        }
        return gid - firstGID;
    }

    /**
     * Returns null when the tile carries no object properties. Otherwise it builds an object entry
     * like one from an object layer, with the tile's pixel position and one tile of size,
     * defaulting the type to "Block" and the name to "".
     */
    protected JSON readTilesetObject(int gid, int x, int y) {
        gid &= 0x1FFFFFFF;
        JSON tsObject = tilesetObjects.get(gid);
        if (tsObject == null) return null;
        return JSON.object("properties", tsObject,
        	"name", tsObject.getString("name", ""),
        	"type", tsObject.getString("type", "Block"),
        	"width", tileWidth,
        	"height", tileHeight,
        	"x", x * tileWidth,
        	"y", y * tileHeight);
    }
    
    /**
     * Keeps only the file name, so a reference such as "a/b/walls.json" loads
     * /tmx/tilesets/walls.json, whatever folders the reference named.
     */
    protected JSON loadExternalTileset(String extRef) {
	String name = extRef.substring(extRef.lastIndexOf('/') + 1);
	return Assets.getInstance().getLoader(JSONLoader.class).get("/tmx/tilesets/" + name);
    }
    
    /**
     * firstgid is read from the map's entry before any external file is merged in.
     */
    protected void loadTileset(JSON tileset) {
	int firstgid = tileset.getInt("firstgid");
	tilesetFirstGIDs.add(firstgid);
	String external = tileset.optString("source");
	if (external != null)
	    tileset = tileset.overwrite(loadExternalTileset(external));
	// Only tilesets whose properties mark them as type "objects" and that have tileproperties add
	// objects. The local tile id keys are shifted by firstgid into global ids.
	if (tileset.has("properties") && "objects".equals(tileset.get("properties").optString("type")) &&
		tileset.has("tileproperties")) {
	    JSON tp = tileset.get("tileproperties");
	    for (String k : tp.keySet()) {
		int id = Integer.parseInt(k) + firstgid;
		tilesetObjects.put(id, tp.get(k));
	    }
	}
    }

    /**
     * Order matters: tilesets must be registered before the layers, because tile ids are
     * translated against them while layers are read.
     */
    protected void load() {
        JSONLoader jloader = Assets.getInstance().getLoader(JSONLoader.class);
        JSON mapObj = jloader.get(resPath);
	mapObjects = new ArrayList<>();
	labels = new LinkedHashMap<>();
	labelSizes = new LinkedHashMap<>();
	tilesetFirstGIDs = new ArrayList<>();
	tilesetObjects = new LinkedHashMap<>();
	tileWidth = mapObj.getInt("tilewidth");
	tileHeight = mapObj.getInt("tileheight");
	// mapProperties stays null when the map has none.
	if (mapObj.has("properties"))
	    mapProperties = getProperties(mapObj);
	JSON tilesets = mapObj.get("tilesets");
	// Without tilesets, a first id of 1 is assumed, so gid n becomes index n - 1.
	if (tilesets.size() == 0)
	    tilesetFirstGIDs.add(1);
	else for (int i = 0; i < tilesets.size(); ++i) {
	    loadTileset(tilesets.get(i));
	}
	JSON layers = mapObj.get("layers");
	for (int l = 0; l < layers.size(); ++l) {
	    JSON layer = layers.get(l);
	    // Every tile layer must share the first one's width and height. This is checked only when
	    // assertions are on.
	    if (layer.getString("type").equals("tilelayer")) {
		if (width != null) assert(layer.getInt("width") == width);
		else width = layer.getInt("width");
		if (height != null) assert(layer.getInt("height") == height);
		else height = layer.getInt("height");
		// Cells start at 0, not null. A cell holding a tileset object in the first tile layer keeps
		// that 0, so place() resets it to block index 0. A later tile layer writes only its tiles:
		// its air and tileset objects keep what the layers before it left.
		boolean firstTileLayer = tiles == null;
		if (firstTileLayer) {
		    tiles = new Array2D<Integer>(width, height);
		    tiles.fill(0);
		}
		JSON data = layer.get("data");
		// Data is row-major. x advances and wraps to the next row at width, so index 13 in a
		// width-5 layer is cell (3, 2).
		int x = 0, y = 0;
		for (int i = 0; i < data.size(); ++i) {
		    // A tile that carries object properties becomes a MapObject instead of a tile.
		    JSON obj = readTilesetObject(data.getInt(i), x, y);
		    if (obj == null) {
			Integer t = translateTileGID(data.getInt(i));
			// Air in a later layer writes nothing, so the cell keeps what earlier layers left.
			if (t != null || firstTileLayer) tiles.set(x, y, t);
		    } else {
			placeObject(obj);
		    }
		    ++x;
		    if (x >= width) { x = 0; ++y; }
		}
	    } else if (layer.getString("type").equals("objectgroup")) {
		JSON objs = layer.get("objects");
		for (int i = 0; i < objs.size(); ++i)
		    placeObject(objs.get(i));
	    } else if (layer.getString("type").equals("imagelayer")) {
		// Image layers become objects rather than tiles and are drawn by place.
		mapObjects.add(ImageLayerObject.fromJSON(path(), tileWidth, tileHeight, layer));
	    } else
		assert(false) : "Unknown layer type";
        }
        // This runs after all layers are read, so the label and size checks see the final data.
        validate();
    }
    
    /**
     * Dispatches on the type string. "Guide" objects are dropped, and unknown types fail only when
     * assertions are on; otherwise they are ignored.
     */
    protected void placeObject(JSON obj) {
	String objType = obj.getString("type");
	if (objType.equals("NPC")) {
	    mapObjects.add(NPCObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("Guide")) {
	    /* do nothing - info for level editors */
	} else if (objType.equals("Redirect")) {
	    mapObjects.add(RedirectObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("Block")) {
	    mapObjects.add(BlockObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("Pickup")) {
	    mapObjects.add(PickupObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("DungeonMonster")) {
	    mapObjects.add(MonsterObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("Pet")) {
	    mapObjects.add(PetObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("POI")) {
	    mapObjects.add(PointOfInterestObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("Reachable")) {
	    mapObjects.add(ReachableObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("Scene")) {
            mapObjects.add(SceneObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("RandomFloor")) {
            mapObjects.add(RandomFloorObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("RandomObstacle")) {
            mapObjects.add(RandomObstacleObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("RandomWall")) {
            mapObjects.add(RandomWallObject.fromJSON(tileWidth, tileHeight, obj));
	} else if (objType.equals("label")) {
	    String label = obj.getString("name");
	    // Integer division truncates label boxes to whole tiles: x 40 with 16-pixel tiles is cell
	    // 2, and a 24-pixel width is 1 tile.
	    Vec2I pos = new Vec2I(obj.getInt("x")/tileWidth, obj.getInt("y")/tileHeight);
	    Vec2I size = new Vec2I(obj.getInt("width")/tileWidth, obj.getInt("height")/tileHeight);
	    labels.put(label, pos);
	    labelSizes.put(label, size);
	} else {
	    assert(false);
	}
    }
    
    /**
     * All checks are assertions, so they run only with -ea. Without it, a map without tile layers
     * leaves tiles null.
     */
    protected void validate() {
	assert(tiles != null && labels != null && labelSizes != null);
	assert(new LinkedHashSet<>(Arrays.asList(expectedLabels)).equals(labels.keySet()));
	assert(new LinkedHashSet<>(Arrays.asList(expectedLabels)).equals(labelSizes.keySet()));
	assert(width != null && height != null);
	assert(width > 0 && height > 0);
    }
    
    /**
     * Mirrors the whole section in place. Calling it again with the same flags brings positions
     * back.
     */
    public void flip(boolean horiz, boolean vert) {
	if (!horiz && !vert) return;
        // flip tiles
        BlockRegistry breg = Assets.getInstance().getRegistry(BlockRegistry.class);
        // The mirrored grid is written into a new array, so no cell is read after being
        // overwritten.
        Array2D<Integer> tiles1 = new Array2D<Integer>(tiles.getCols(), tiles.getRows());
        for (int x = 0; x < width; ++x)
            for (int y = 0; y < height; ++y) {
        	// Cell (x, y) moves to (width-1-x, y) horizontally. In a width-10 map, column 0 goes
        	// to column 9.
        	int x1 = horiz ? width - 1 - x : x;
        	int y1 = vert ? height - 1 - y: y;
        	// Air stays air. Other tiles go through BlockRegistry.flipTile, which may return a
        	// mirrored block index.
        	if (tiles.get(x, y) == null)
        	    tiles1.set(x1, y1, null);
        	else
        	    tiles1.set(x1, y1, breg.flipTile(tiles.get(x, y), horiz, vert));
            }
        tiles = tiles1;
        // flip labels
        Vec2I size = new Vec2I(width, height);
        // Label positions use the same box formula as MapObject.flip. labelSizes is left as is,
        // because mirroring does not change sizes.
        Map<String, Vec2I> labels1 = new LinkedHashMap<String, Vec2I>();
        for (String label : labels.keySet()) {
            Vec2I lsize = labelSizes.get(label);
            Vec2I lpos = labels.get(label);
            labels1.put(label, new Vec2I(
        	    horiz ? size.x - lsize.x - lpos.x : lpos.x,
        	    vert  ? size.y - lsize.y - lpos.y : lpos.y));
        }
        // The map is replaced, not changed, so a view from getLabels taken earlier still shows the
        // old positions.
        labels = labels1;
        // flip objects
        for (MapObject obj : mapObjects)
            obj.flip(horiz, vert, size);
    }
    
    @Override public Vec2I getLabel(String label) { return labels.get(label); }
    public Vec2I getLabelSize(String label) { return labelSizes.get(label); }
    
    /**
     * Each call seeds a new Decorations from the placer's random source, so random decorations can
     * differ between placements.
     */
    @Override public void place(IMapSectionPlacer placer) {
        Decorations dec = new Decorations(placer.random().nextLong());
	// Null cells are skipped, so the placer's existing blocks show through where the map has air.
	for (int x = 0; x < tiles.getCols(); ++x)
	    for (int y = 0; y < tiles.getRows(); ++y)
		if (tiles.get(x,y) != null)
		    placer.block(new Vec2I(x, y)).reset(tiles.get(x,y));
	// Objects run after all tiles, so block and random-decoration objects overwrite the tile just
	// placed in their cells.
	for (MapObject mobj : mapObjects)
	    mobj.place(dec, placer);
    }
    
    @Override public int getWidth() { return width; }
    
    @Override public int getHeight() { return height; }
    
    /**
     * A read-only view of the current map. Both label maps keep file order.
     */
    @Override public Map<String, Vec2I> getLabels() {
        return Collections.unmodifiableMap(labels);
    }

    @Override public Map<String, Vec2I> getLabelSizes() {
        return Collections.unmodifiableMap(labelSizes);
    }
    
    /**
     * Maps each redirect name to its box center in tiles and its sceneOnly flag. A duplicate name
     * keeps the last object's value.
     */
    public Map<String, Pair<Vec2D, Boolean>> getRedirects() {
        Map<String, Pair<Vec2D, Boolean>> redirects = new LinkedHashMap<>();
        for (MapObject obj : mapObjects) {
            if (obj instanceof RedirectObject) {
        	RedirectObject robj = (RedirectObject) obj;
        	redirects.put(robj.name, new Pair<>(
        		robj.position.add(robj.size.multiply(0.5)),
        		robj.sceneOnly));
            }
        }
        // A new map is built on each call and returned read-only.
        return Collections.unmodifiableMap(redirects);
    }
    
}
