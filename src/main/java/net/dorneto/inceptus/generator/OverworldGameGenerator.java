/*
 * Sets up an overworld game on top of the tower dungeon levels. createWorld first fixes the world
 * name, taken from the "worldName" option or generated from the seed, and derives an id-safe
 * normalized form of it. When no seed was given, it seeds from the name's hash, and only then runs
 * the tower setup, which asserts a seed and random and builds map ids through getMapPrefix. It
 * then writes one OVERWORLD blueprint per "maps" config entry, with "*" in map ids replaced by the
 * normalized name. getLevelExit sends each dungeon's exit back to the overworld map that owns it.
 */
package net.dorneto.inceptus.generator;

import java.util.Random;

import net.dorneto.gameutil.StringUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.player.Journal;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Markov;
import net.dorneto.inceptus.util.Version;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class OverworldGameGenerator extends TowerGameGenerator {

	private String worldName;
	private String normalizedWorldName;

	public OverworldGameGenerator(JSON config, IObserver observer) {
		super(config, observer);
	}

	/**
	 * A null name clears both fields. Otherwise the display name is the lowercased text with
	 * newlines and tabs turned to spaces, then capitalized, and is taken before the id-unsafe
	 * characters are replaced. For example, "New York, Ohio" normalizes to "new_york__ohio",
	 * because the comma and the space each become an underscore.
	 */
	public void setWorldName(String worldName) {
		if (worldName == null) {
			this.worldName = null;
			this.normalizedWorldName = null;
			return;
		}
		this.normalizedWorldName = worldName.toLowerCase();
		this.normalizedWorldName = this.normalizedWorldName.replace('\n', ' ');
		this.normalizedWorldName = this.normalizedWorldName.replace('\t', ' ');
		this.worldName = StringUtil.capitalize(normalizedWorldName);
		this.normalizedWorldName = this.normalizedWorldName.replace('*', '_');
		this.normalizedWorldName = this.normalizedWorldName.replace(':', '_');
		this.normalizedWorldName = this.normalizedWorldName.replace('/', '_');
		this.normalizedWorldName = this.normalizedWorldName.replace('\\', '_');
		this.normalizedWorldName = this.normalizedWorldName.replace('?', '_');
		this.normalizedWorldName = this.normalizedWorldName.replace(' ', '_');
		this.normalizedWorldName = this.normalizedWorldName.replace(',', '_');
	}

	/**
	 * After the base quest setup, options are applied in list order: startQuest and completeQuest
	 * act on the named journal quest, setFlag sets a flag, and archangelMurders must be an integer
	 * or parseInt throws.
	 */
	@Override
	protected void setupQuests(PlayerData data) {
		super.setupQuests(data);
		Journal j = data.getJournal();
		for (String option : getOptions()) {
			if (option.startsWith("startQuest=")) {
				j.getQuest(option.substring("startQuest=".length())).start();
			} else if (option.startsWith("completeQuest=")) {
				j.getQuest(option.substring("completeQuest=".length())).complete();
			} else if (option.startsWith("setFlag=")) {
				data.setFlag(option.substring("setFlag=".length()));
			} else if (option.startsWith("archangelMurders=")) {
				data.setArchangelMurders(Integer.parseInt(option.substring("archangelMurders=".length())));
			}
		}
	}

	@Override
	protected void setPlayerWorldName(PlayerData data) {
		super.setPlayerWorldName(data);
		// Needs createWorld to have set the name first; the assert only runs with assertions
		// enabled.
		assert normalizedWorldName != null
				&& worldName != null;
		data.setCurrentNormalizedWorldName(normalizedWorldName);
		data.setOriginalNormalizedWorldName(normalizedWorldName);
		data.setCurrentWorldName(worldName);
		data.setOriginalWorldName(worldName);
	}

	/**
	 * The corpus choice and the Markov chain share one Random seeded from the game seed, so the
	 * same seed gives the same name. Any load or generation failure falls back to a fixed name
	 * instead of aborting world creation.
	 */
	public void createWorldName() {
		Random rand = new Random(getSeed());
		Markov markov;
		if (rand.nextDouble() < 0.5) {
			markov = new Markov("/data/markov/english-places.xml");
		} else {
			markov = new Markov("/data/markov/latin-places.xml");
		}
		markov.setRand(rand);
		markov.setMinLength(5);
		markov.setMaxLength(15);
		markov.setCapitalize(true);
		try {
			markov.load();
			setWorldName(markov.generate());
		} catch (Exception e) {
			e.printStackTrace();
			setWorldName("Errorland");
		}
	}

	protected JSON makeOverworldBlueprint(String configPath) {
		// Spaces become ':' in the stored names; the normalized name has none left after
		// setWorldName.
		JSON blueprint = JSON.object("base", configPath,
				"worldName", worldName.replace(' ', ':'),
				"normalizedWorldName", normalizedWorldName.replace(' ', ':'),
				"seed", getSeed());
		if (findBooleanOpt("cavernous"))
			blueprint = blueprint.put("cavernous", new JSON(1));
		if (findStrOpt("slow") != null)
			blueprint = blueprint.put("slow", new JSON(findStrOpt("slow")));
		return blueprint;
	}

	@Override
	protected void defaultSeed() {
		// Leaves the seed unset so that createWorld derives it from the world name.
		seed = null;
	}

	@Override
	protected String getMapPrefix() {
		return normalizedWorldName+"-";
	}

	@Override
	protected String getLevelExit(int dungeon) {
		if (findBooleanOpt("overworldDemo"))
			return "scene:demo-overworld:dungeon-exit";
		// Walks the maps in config order, subtracting each map's dungeon count; the first map
		// where the count goes negative owns the dungeon. With counts 3 then 4, dungeon 4 gives
		// 4-3=1, then 1-4=-3, so it belongs to the second map. Past the total, null is returned
		// and the tower code chains levels by onWin instead.
		int n = dungeon;
		for (JSON m : config.get("maps").iterateArray()) {
			String maptype = m.getString("id").replace("*", normalizedWorldName);
			n -= m.getInt("dungeons");
			if (n < 0) {
				return IdUtils.childSceneId(maptype, "dungeon"+Integer.toString(dungeon)+"-exit");
			}
		}
		return null;
	}

	@Override
	public void createWorld(IWorld world) {
		WorldPersist persist = (WorldPersist) world.getPersist(Persist.Kind.WORLD);

		setWorldName(findStrOpt("worldName"));
		if (normalizedWorldName == null)
			createWorldName();
		if (seed == null) {
			// The hash of the lowercased, trimmed name is used, so the same name always rebuilds
			// the same world.
			setSeed((long) worldName.toLowerCase().trim().hashCode());
			System.out.println("Game seed: "+seed);
			setRandom(new Random(seed));
		}

		super.createWorld(world);

		String firstMapId = null;
		// Each map is kept alive and gets its own blueprint seed, drawn from the shared random
		// after the tower levels have drawn theirs. The first map is remembered as the default
		// start.
		for (JSON mapkind : config.get("maps").iterateArray()) {
			String mapId = mapkind.getString("id").replace("*", normalizedWorldName);
			if (firstMapId == null)
				firstMapId = mapId;
			persist.getKeepAliveMapIds().add(mapId);
			persist.setVar("blueprint-map-type:"+mapId, new JSON("OVERWORLD"));
			persist.setVar("blueprint-seed:"+mapId, new JSON(getRandom().nextLong()));
			String configPath = mapkind.getString("configPath");
			persist.setVar("blueprint:"+mapId, makeOverworldBlueprint(configPath));
		}

		persist.setVar("saveFileVersion", new JSON(Version.getVersionString()));

		if (isSetDefaults()) {
			// With no start scene, the first map's "default" child scene is used; an existing id
			// has its "*" replaced by the normalized name.
			if (persist.getString("startSceneId") == null) {
				persist.setVar("startSceneId",
						new JSON(IdUtils.childSceneId(firstMapId, "default")));
			} else {
				String startSceneId = persist.getString("startSceneId");
				if (startSceneId.contains("*")) {
					String mapId = startSceneId.replace("*", normalizedWorldName);
					persist.setVar("startSceneId", new JSON(mapId));
				}
			}
			// The tower superclass skips its own start defaults for this class, so this position
			// is the one used.
			if (persist.getString("startPos") == null) {
				persist.setVar("startPos", new JSON(JSONUtil.cVec2D, new Vec2D(10, 5.5)));
			}
		}
	}

	@Override
	protected boolean defaultChickenPet() {
		return false;
	}

}
