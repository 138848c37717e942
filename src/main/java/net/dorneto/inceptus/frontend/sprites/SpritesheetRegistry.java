/*
 * Registers every sprite PNG under /sprites by name with a null placeholder, and builds each
 * Spritesheet only on its first opt call. A sheet pairs the PNG with an optional JSON config of
 * the same name and is then stored with put, so later calls return the stored sheet. initialize
 * must run before opt, because opt uses the manager saved there.
 */
package net.dorneto.inceptus.frontend.sprites;

import assets.Assets;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.json.JSON;

public class SpritesheetRegistry extends AbstractRegistry<String,Spritesheet>
{
	private AssetManager manager;
	private Map<String,BufferedImage> sheetImages =
		new HashMap<String,BufferedImage>();
	
	@Override
	public Spritesheet opt(String key) {
		// A null entry means the sheet is either not built yet or not registered. In both cases a
		// missing PNG makes opt return null.
		if (assetMap.get(key) == null) {
			ImageLoader L = Assets.getInstance().getLoader(ImageLoader.class);
			if (L.opt("/sprites/"+key+".png") == null)
				return null;
			
			sheetImages.put(key, L.opt(sheetPic(key)));
			
			JSONLoader JL = manager.getLoader(JSONLoader.class);
			JSON j = JL.opt("/sprites/"+key+".json");
			SpritesheetConfig config;
			// With no JSON file the default config applies: 16x16 cells, not directional.
			if (j != null)
				config = new SpritesheetConfig(j);
			else
				config = new SpritesheetConfig();
			put(key, new Spritesheet(sheetPic(key), config));
		}
		return super.opt(key);
	}
	
	private Picture sheetPic(String key) {
		return new Pictures.Image("/sprites/"+key+".png");
	}

	@Override
	public void initialize(AssetLocator locator, AssetManager manager) {
		this.manager = manager;
		
		// opt later calls put again with the same key as each placeholder registered below.
		allowDuplicateKeys = true;
		
		Collection<String> sheets = locator.findAssets("/sprites/(.*)\\.png");
		for (String sheet : sheets) {
			put(sheet, null);
		}
	}
}
