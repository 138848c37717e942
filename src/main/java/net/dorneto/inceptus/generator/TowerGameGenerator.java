/*
 * Plans tower levels with TowerGamePlanner and writes one dungeon blueprint per level into the
 * world persist. Each blueprint holds a seed, prize, key item, boss, difficulty, theme, the items
 * the player already holds, and where winning leads. It then picks the start level, gives the
 * player everything from earlier levels, and stores a summary of all plans. Subclasses change map
 * ids through getMapPrefix and level exits through getLevelExit, and both are called during
 * createWorld.
 */
package net.dorneto.inceptus.generator;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.generator.dungeon.SpaceMaps;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class TowerGameGenerator extends AbstractGameGenerator {

	protected TowerGamePlanner.Level[] plans;

	public TowerGameGenerator(JSON config, IObserver observer) {
		super(config, observer);
	}

	public TowerGamePlanner.Level[] getPlans() {
		return plans;
	}

	protected TowerGamePlanner createPlanner() {
		// The config's planner-config wins; the option is used only when the config lacks it.
		String plannerConfig = config.optString("planner-config");
		if (plannerConfig == null)
			plannerConfig = findStrOpt("planner-config");
		TowerGamePlanner planner = new TowerGamePlanner(
				getRandom(), SpaceMaps.SPACE_MAPS.length, plannerConfig);
		for (String option : getOptions()) {
			if (option.startsWith("skip-equip=")) {
				planner.addEquipSkip(option.substring("skip-equip=".length()));
			} else if (option.startsWith("skip-boss=")) {
				planner.addBossSkip(option.substring("skip-boss=".length()));
			}
		}
		for (String option : getOptions()) {
			if (option.startsWith("levels=")) {
				// 7 is the length of "levels=", so "levels=5" sets five levels.
				planner.setLevelCount(Integer.parseInt(option.substring(7)));
			}
		}

		planner.setPlayerHas(getInitialPlayerHas());
		return planner;
	}

	protected String getMapPrefix() {
		return "";
	}

	@Override
	public void createWorld(IWorld world) {
		super.createWorld(world);

		WorldPersist persist = (WorldPersist) world.getPersist(Persist.Kind.WORLD);

		assert seed != null && getRandom() != null;

		TowerGamePlanner planner = createPlanner();
		for (String skip : config.get("equipSkips").iterateArray(JSON.cString))
			planner.addEquipSkip(skip);
		plans = planner.createLevels();
		TowerGamePlanner.dumpLevels(plans);

		assert SpaceMaps.SPACE_MAPS.length >= plans.length;

		boolean oneMap = findBooleanOpt("singleDungeon");
		int level = 0;
		int nlevels = plans.length;
		String mapPrefix = getMapPrefix();
		String has = getInitialPlayerHasString();
		for (TowerGamePlanner.Level l : plans) {
			String mapId = "map:" + mapPrefix + "dungeon" + Integer.toString(level);
			// Difficulty rises linearly from 0 to 1; with 5 levels, level 2 gets 2/4 = 0.5.
			double difficulty = (double) level / ((double) nlevels - 1.0);
			persist.setVar("blueprint-seed:" + mapId,
					new JSON(getRandom().nextLong()));
			String boss = l.boss;
			if (findStrOpt("alwaysBoss") != null) {
				boss = findStrOpt("alwaysBoss");
			}
			// playerHas lists the items held before this level. The level's key is appended
			// afterwards, so level 0 gets the initial items and level 1 also has key 0.
			JSON blueprint = JSON.object("prize", l.prize().id(), "equipmentKey",
					l.itemKey().id(), "boss", boss,
					"difficulty", difficulty, "level", level,
					"playerHas", has, "theme", l.theme.id());
			if (l.hiddenItem() != null) {
				blueprint = blueprint.put("hiddenItem", new JSON(l.hiddenItem().id()));
			}
			if (!has.equals("")) has = has + ",";
			has = has + l.itemKey().id();
			if (l.bonusItem() != null) {
				blueprint = blueprint.put("bonusItem", new JSON(l.bonusItem().id()));
			}
			// A subclass exit becomes both the exit and the win target. Otherwise a win leads to
			// the next level's default scene, except on the last level. With singleDungeon neither
			// is set.
			String exitId = getLevelExit(level);
			if (!oneMap && exitId != null) {
				blueprint = blueprint.put("exit", new JSON(exitId))
						.put("onWin", new JSON(exitId));
			} else if (!oneMap && level < nlevels - 1) {
				blueprint = blueprint
						.put("onWin",
							new JSON("scene:dungeon" + Integer.toString(level + 1)
									+ ":default"));
			}
			if (findBooleanOpt("cavernous"))
				blueprint = blueprint.put("cavernous", new JSON(1));
			if (findBooleanOpt("noCaves"))
				blueprint = blueprint.put("noCaves", new JSON(1));
			// The demo flag is applied last, so it overrides any exit set above.
			if (findBooleanOpt("overworldDemo"))
				blueprint = blueprint
						.put("exit", new JSON("scene:demo-overworld:dungeon-exit"))
						.put("demo", new JSON(1));
			persist.setVar("blueprint:"+mapId, blueprint);
			++level;
		}

		// With singleDungeon, the start is a random level after the first: with 4 levels,
		// nextInt(3)+1 gives 1 to 3. A "level" option overrides either choice.
		int startLevel = 0;
		if (oneMap) {
			assert plans.length > 1;
			startLevel = getRandom().nextInt(plans.length - 1) + 1;
		}
		if (findIntOpt("level") != null)
			startLevel = findIntOpt("level");
		if (startLevel != 0) {
			// The keys, bonus items and prizes of every skipped level are given at the start, plus
			// one extra heart per skipped level.
			for (int i = 0; i < startLevel; ++i) {
				if (plans[i].itemKey() != null)
					startWithItems.add(plans[i].itemKey());
				if (plans[i].bonusItem() != null)
					startWithItems.add(plans[i].bonusItem());
				if (plans[i].prize() != null)
					startWithItems.add(plans[i].prize());
			}
			startWithExtraHearts = startLevel;
		}
		String startSceneId =
			"scene:" + mapPrefix + "dungeon" + Integer.toString(startLevel) + ":default";
		// The demo overworld is placed in front of the chosen dungeon and becomes the start scene.
		if (findBooleanOpt("overworldDemo"))
			startSceneId = createDemoOverworld(world, startSceneId);

		// HACK: this comparison is horrible, but it will do for now
		if (isSetDefaults() && !(this instanceof OverworldGameGenerator)) {
			// Only fills in values that are missing, so a start already stored is kept.
			if (persist.getString("startSceneId") == null) {
				persist.setVar("startSceneId", new JSON(startSceneId));
			}

			if (persist.getString("startPos") == null) {
				persist.setVar("startPos", new JSON(JSONUtil.cVec2D, new Vec2D(10, 10)));
			}
		}

		// Each level plan is stored in order as JSON under "levels".
		JSON levels = JSON.array();
		for (TowerGamePlanner.Level p : plans)
			levels = levels.add(p.toJSON());
		persist.setVar("levels", levels);
	}

	protected String createDemoOverworld(IWorld world, String startSceneId) {
		// The overworld blueprint records the dungeon start scene as "dungeon:" plus its id, and
		// gets its own seed drawn from the shared random.
		TMXMapGenerator.putBlueprint(world, "map:demo-overworld",
				"/tmx/maps/demo-overworld.json",
				new String[] { "dungeon:" + startSceneId },
				getRandom().nextLong());
		return "scene:demo-overworld:default";
	}

	protected String getLevelExit(int level) {
		// With no demo, null leaves the levels chained by onWin.
		if (findBooleanOpt("overworldDemo"))
			return "scene:demo-overworld:dungeon-exit";
		else
			return null;
	}

}
