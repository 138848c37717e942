package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.mapgen.OverworldMapGenerator;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.scripting.ScriptHook;

/**
 * Picks each scene's primary biome, music, appearances and NPC hook from the biome cells it
 * covers. runImpl first collects the scene coordinates of town groups. It then visits every scene
 * and ranks its biomes with sortBiomes. Town scenes get the configured town music last, so it
 * overrides any biome music.
 */
public class SetPrimaryBiomePhase extends OverworldPhase {

	public SetPrimaryBiomePhase(Random r) {
		super(r);
	}
	
	@Override
	protected void runImpl() throws RetryException {
		Set<Vec2I> ts = new Vec2ISet();
		for (int id: data.townGroups) {
			Vec2I c = data.groups.get(id).center;
			// Integer division maps a group centre to its scene; with sceneWidth 20, x 45 lies in
			// scene column 2.
			int x = c.x / data.sceneWidth, y = c.y / data.sceneHeight;
			ts.add(new Vec2I(x,y));
		}
		
		String defaultMusic = data.params.blueprint.optString("music");
		
		for (int x=0; x<data.map.getWidth(); x++) {
			for (int y=0; y<data.map.getHeight(); y++) {
				Vec2I xy = new Vec2I(x, y);
				
				Scene s = data.map.getScene(x, y);
				
				List<Biome> bs = sortBiomes(s, x, y);
				int bi = 0;
				Biome b = bs.get(bi);
				s.setPrimaryBiomeId(b.getBiomeId());
				
				// Biomes without music fall back to the blueprint's music value.
				if (b.getMusic() != null)
					s.setMusic(RandUtil.choice(r, b.getMusic()));
				else
					s.setMusic(defaultMusic);
				
				bi++;
				// Appearances come from the first ranked biome that is neither beach nor water. If
				// every biome is one of those, the last in the list is used.
				while (bi < bs.size() &&
						(b.id().equals("overworld_beach") ||
						 b.id().equals("overworld_water"))) {
					b = bs.get(bi);
					bi++;
				}
				
				s.setAppearances(OverworldMapGenerator.getAppearances(data, b));
				
				if (ts.contains(xy))
					s.setMusic(data.config.get("music").getString("town"));
				
				// This reads the primary biome set above, not the biome chosen for appearances.
				if (s.getPrimaryBiome().config().getBoolean("spawnNPCs", false)) {
					s.addOnSceneLoad(new ScriptHook(s, "scripts.TownNPCGeneratorScript"));
				}
			}
		}
	}

	/**
	 * Counts biome cells over the scene's world area, skipping cells with no biome, and returns
	 * biomes from most to fewest cells.
	 */
	protected List<Biome> sortBiomes(Scene s, int sx, int sy) {
		final HashMap<String, Integer> counts = new HashMap<>();
		for (int x=0; x<s.getWidth(); x++) {
			for (int y=0; y<s.getHeight(); y++) {
				Vec2I p = new Vec2I(sx*data.sceneWidth + x,
						sy*data.sceneHeight + y);
				Biome b = data.getBiome(p);
				if (b != null) {
					int c = 1;
					if (counts.containsKey(b.id())) {
						c = counts.get(b.id()) + 1;
					}
					counts.put(b.id(), c);
				}
			}
		}
		
		List<String> byName =
				CollectionUtil.sorted(counts.keySet(), new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return counts.get(o2) - counts.get(o1);
					}
				});
		
		return CollectionUtil.mapped(byName, new UnaryFunction<Biome, String>() {
			@Override
			public Biome run(String n) {
				return Biome.fromName(n);
			}
		});
	}

	@Override
	public void render(Graphics2D g) {}
	
}
