/*
 * Registers each dungeon room JSON found under /tmx/dungeonrooms/, keyed by its name without the
 * directory and the ".json" suffix. For each one it stores the full asset path and the width and
 * height read from the file.
 */
package net.dorneto.inceptus.generator.dungeon;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.json.JSON;

public class DungeonRoomRegistry extends AbstractRegistry<String, DungeonRoomRegistry.TMXRoomInfo> {

	public static class TMXRoomInfo {
		public final String path;
		public final Vec2I size;
		
		public TMXRoomInfo(String path, Vec2I size) {
			super();
			this.path = path;
			this.size = size;
		}
	}
	
	protected String dirName() { return "/tmx/dungeonrooms/"; }
	
	@Override
	public void initialize(AssetLocator locator, AssetManager assets) {
		// Each result is treated as the text between the directory and ".json", which becomes the
		// key; fullName rebuilds the path from it, e.g. "hall" gives
		// "/tmx/dungeonrooms/hall.json".
		for (String name: locator.findAssets("^" + dirName() + "(.*)\\.json$")) {
			String fullName = dirName() + name + ".json";
			JSON data = assets.getLoader(JSONLoader.class).get(fullName);
			Vec2I size = new Vec2I(data.getInt("width"), data.getInt("height"));
			put(name, new TMXRoomInfo(fullName, size));
		}
	}
}
