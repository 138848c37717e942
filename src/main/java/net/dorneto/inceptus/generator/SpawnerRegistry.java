/*
 * Registers one SpawnProfile per spawner JSON asset found at initialization, keyed by the file's
 * base name. It can return a chosen set of those profiles ordered by rank.
 */
package net.dorneto.inceptus.generator;

import assets.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.json.JSON;

public class SpawnerRegistry extends AbstractRegistry<String, SpawnProfile> {

	@Override
	public void initialize(AssetLocator locator, AssetManager assets) {
		JSONLoader jsonLoader = assets.getLoader(JSONLoader.class);
		// The key found for each asset is rebuilt into the file path, so "bats" loads
		// "/generation/spawners/bats.json".
		for (String s : locator.findAssets(
				"/generation/spawners/([^/]+)\\.json")) {
			Logging.log("SpawnerRegistry", "found spawner %s", s);
			JSON config = jsonLoader.get("/generation/spawners/"+s+".json");
			put(s, new SpawnProfile(s, config));
		}
	}
	
	/**
	 * Names are mapped to their registered profiles through get and sorted by ascending rank,
	 * lowest first. The input collection is copied and left unchanged.
	 */
	public List<SpawnProfile> sortedByRank(Collection<String> names) {
		List<SpawnProfile> spawners = CollectionUtil.mapped(
				new ArrayList<String>(names),
				new UnaryFunction<SpawnProfile, String>() {
					@Override
					public SpawnProfile run(String s) {
						return SpawnerRegistry.this.get(s);
					}
				});
		return CollectionUtil.sorted(spawners,
				new Comparator<SpawnProfile>() {
					@Override
					public int compare(SpawnProfile lhs, SpawnProfile rhs) {
						return Double.compare(lhs.rank(), rhs.rank());
					}
				});
	}
}
