/*
 * Loads and caches a sound effect by asset path through TinySound, with streaming turned off by
 * the false flag.
 */
package net.dorneto.inceptus.frontend.sound;

import java.io.IOException;

import kuusisto.tinysound.Sound;
import kuusisto.tinysound.TinySound;

import net.dorneto.assets.CachingLoader;

public class SoundLoader extends CachingLoader<String,Sound> {

	@Override
	protected Sound optLoad(String arg) throws IOException {
		return TinySound.loadSound(locator().optAsset(arg), false);
	}

}
