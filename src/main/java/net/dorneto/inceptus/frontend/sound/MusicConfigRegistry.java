/*
 * Registers every entry of the tracks array in /music/music.json under its id, and lets opt
 * resolve names through an optional aliases object in that same file.
 */
package net.dorneto.inceptus.frontend.sound;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

public class MusicConfigRegistry extends AbstractRegistry<String, MusicConfig> {

	private JSON reg;
	
	@Override
	public void initialize(AssetLocator loc, AssetManager loaders) {
		reg = loaders.getLoader(JSONLoader.class).get("/music/music.json");
		for (JSON j: reg.get("tracks").iterateArray()) {
			MusicConfig c = new MusicConfig(j);
			put(c.id(), c);
		}
	}
	
	@Override
	public MusicConfig opt(String key) {
		// Needs initialize to have run first; the alias is applied once, not chained.
		if (reg.has("aliases") &&
				reg.get("aliases").has(key)) {
			key = reg.get("aliases").getString(key);
		}
		return super.opt(key);
	}

}
