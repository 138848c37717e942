/*
 * Reads /fonts/fonts.json during initialize, builds a BitmapFont for each entry in "fonts" under
 * its "id", and records the "default" id for getDefault.
 */
package net.dorneto.inceptus.frontend.text;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

public class BitmapFontRegistry extends AbstractRegistry<String,BitmapFont>
{
	/**
	 * Being static, this key is shared by every instance and holds the value from the last
	 * initialize.
	 */
	private static String defaultKey;
	
	public BitmapFont getDefault() { return get(defaultKey); }
	
	@Override
	public void initialize(AssetLocator locator, AssetManager manager) {
		JSONLoader L = manager.getLoader(JSONLoader.class);
		JSON json = L.get("/fonts/fonts.json");
		
		defaultKey = json.getString("default");
		
		for (JSON font : json.get("fonts").iterateArray()) {
			put(font.getString("id"), new BitmapFont(
				font.getString("image"),
				font.getInt("charWidth"),
				font.getInt("charHeight")));
		}
	}
}
