/*
 * Caches nine-patches by base path, appending ".9.png" to find the image and returning null when
 * that image cannot be loaded.
 */
package net.dorneto.inceptus.frontend.view;

import assets.Assets;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.dorneto.assets.CachingLoader;
import net.dorneto.inceptus.view.Pictures;

public class NinePatchLoader extends CachingLoader<String, NinePatch> {
	public NinePatchLoader() {
		
	}
	
	@Override
	protected NinePatch optLoad(String path) throws IOException {
		// Make sure the image exists
		Pictures.Image orig = new Pictures.Image(path+".9.png");
		BufferedImage img = Assets.getInstance().getLoader(ImageLoader.class).opt(orig);
		if (img == null)
			return null;
		
		// The NinePatch constructor loads the same Picture again through ImageLoader to read its
		// markers.
		return new NinePatch(orig);
	}

}
