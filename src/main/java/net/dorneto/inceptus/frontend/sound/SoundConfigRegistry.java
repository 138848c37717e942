/*
 * Registers every entry of the sounds array in /sounds/sounds.json under its id, and keeps that
 * file's usage object, which the static helpers reach through the shared Assets instance.
 */
package net.dorneto.inceptus.frontend.sound;

import assets.Assets;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

public class SoundConfigRegistry extends AbstractRegistry<String, SoundConfig> {

	@Deprecated
	private JSON usage;

	@Override
	public void initialize(AssetLocator loc, AssetManager loaders) {
		JSON reg = loaders.getLoader(JSONLoader.class).get("/sounds/sounds.json");
		usage = reg.get("usage");
		for (JSON j : reg.get("sounds").iterateArray()) {
			SoundConfig c = new SoundConfig(j);
			put(c.id(), c);
		}
	}

	@Deprecated
	private static JSON getUsage() {
		return ((SoundConfigRegistry) Assets.getInstance().getRegistry(SoundConfigRegistry.class)).usage;
	}

	@Deprecated
	public static String usageKey(String key) {
		// Reads the string at the given JSON pointer inside usage, so this registry must already
		// be initialized.
		return getUsage().pointer(key).opt(JSON.cString);
	}
}
