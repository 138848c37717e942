/*
 * Loads and caches a track's audio through TinySound from its settings. It finds the assets
 * matching the music path and loads the last match, streamed or not as configured. When a loop
 * point is given, it sets the loop position. It returns null when nothing matches or TinySound
 * returns null.
 */
package net.dorneto.inceptus.frontend.sound;

import assets.Logging;

import java.io.IOException;
import java.util.List;

import kuusisto.tinysound.Music;
import kuusisto.tinysound.TinySound;

import net.dorneto.assets.CachingLoader;

public class MusicLoader extends CachingLoader<MusicConfig,Music> {

	@Override
	protected Music optLoad(MusicConfig mi) throws IOException {
		Logging.log("MusicLoader", "Loading %s", mi.getMusicPath());

		List<String> paths = locator().findAssets(mi.getMusicPath());
		if (paths.size() == 0) {
			Logging.log("MusicLoader", "No matching assets");
			return null;
		}
		Music music = TinySound.loadMusic(
				locator().optAsset(paths.get(paths.size()-1)),
				mi.isStreamed());
		if (music != null && mi.getLoopPoint() != null) {
			music.setLoopPositionBySeconds(mi.getLoopPoint());
		}
		if (music == null) {
			Logging.log("MusicLoader", "Null music");
		}
		return music;
	}

}
