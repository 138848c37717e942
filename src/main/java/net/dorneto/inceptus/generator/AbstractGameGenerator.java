/*
 * Builds a new game's world variables and a player's starting data from a JSON config and a list
 * of option strings, which are either bare flags or name=value pairs. setOptions must run first:
 * it stores the options and fixes the seed and the shared Random used later. createWorld writes
 * the seed and optional start values into the world persist. createPlayerData reads them back to
 * set up hearts, coins, pets, inventory, tunics, potions and quests. Protected hooks such as
 * setupQuests and defaultChickenPet let subclasses change single steps.
 */
package net.dorneto.inceptus.generator;

import assets.Assets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.item.LibraryBook;
import net.dorneto.inceptus.item.LibraryBookRegistry;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.player.Journal;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public abstract class AbstractGameGenerator implements IGameGenerator {

	private String id;
	private List<String> options;
	/**
	 * Null until setSeed or setOptions sets it; setOptions keeps a seed that is already set rather
	 * than reading the seed option.
	 */
	protected Long seed;
	/**
	 * Null until setOptions finds a seed or setRandom is called.
	 */
	private Random random;
	private IObserver observer;
	/**
	 * When false, createWorld still writes the seed but skips the start values read from options.
	 */
	private boolean setDefaults;

	/**
	 * Given to each new player after the equip options and before the config defaults.
	 */
	protected List<GameItem> startWithItems = new ArrayList<GameItem>();
	/**
	 * Added to the world's start heart containers unless disableHeartContainers is true: 3 start
	 * containers and 2 extra give 5.
	 */
	protected int startWithExtraHearts = 0;

	protected JSON config;

	public AbstractGameGenerator(JSON config, IObserver observer) {
		id = config.getString("id");
		this.observer = observer;
		setDefaults = true;

		this.config = config;
	}

	public String id() {
		return id;
	}

	@Override
	public JSON config() {
		return config;
	}

	@Override
	public void setOptions(Collection<String> opts) {
		// The list is copied, so later changes to the caller's collection do not affect lookups.
		options = new ArrayList<String>(opts);
		if (seed == null)
			this.seed = findLongOpt("seed");

		if (seed == null)
			defaultSeed();

		// With a seed set, the same seed always yields the same Random sequence.
		if (seed != null)
			random = new Random(seed);

		System.out.println("Game seed: " + seed);
	}

	protected void defaultSeed() {
		seed = new Random().nextLong();
	}

	public Random getRandom() {
		return random;
	}

	public void setRandom(Random random) {
		this.random = random;
	}

	public boolean hasOption(String option) {
		return options.contains(option);
	}

	@Override
	public Collection<String> getOptions() {
		return options;
	}

	/**
	 * A missing option gives null; a value that is not a number throws NumberFormatException, as
	 * in the long and double lookups.
	 */
	protected Integer findIntOpt(String name) {
		String opt = findStrOpt(name);
		if (opt == null)
			return null;
		return Integer.parseInt(opt);
	}

	protected Long findLongOpt(String name) {
		String opt = findStrOpt(name);
		if (opt == null)
			return null;
		return Long.parseLong(opt);
	}

	protected Vec2D findVecOpt(String name) {
		String opt = findStrOpt(name);
		if (opt == null)
			return null;

		// The first two comma-separated parts give x and y, so "3.5,2" gives (3.5, 2.0); any
		// further parts are ignored.
		String[] parts = opt.split(",");
		double x = Double.parseDouble(parts[0]);
		double y = Double.parseDouble(parts[1]);
		return new Vec2D(x, y);
	}

	/**
	 * The first option starting with the name and "=" wins, and its value is everything after the
	 * "=": "seed=42" gives "42" for the name seed. Bare flags without "=" are only seen by
	 * hasOption.
	 */
	protected String findStrOpt(String name) {
		for (String opt : options) {
			if (opt.startsWith(name + "=")) {
				return opt.substring(name.length() + 1);
			}
		}
		return null;
	}

	protected Double findDoubleOpt(String name) {
		String opt = findStrOpt(name);
		if (opt == null)
			return null;
		return Double.parseDouble(opt);
	}

	/**
	 * Absent, "0" and empty values are false; any other value is true, whatever its text.
	 */
	protected boolean findBooleanOpt(String name) {
		String str = findStrOpt(name);
		if (str == null || str.equals("0") || str.equals(""))
			return false;
		else
			return true;
	}

	/**
	 * Without a seed, each call returns a different value, so results built from it only repeat
	 * once a seed is set.
	 */
	public long getSeed() {
		if (seed != null)
			return seed;
		else
			return new Random().nextLong();
	}

	public void setSeed(Long seed) {
		this.seed = seed;
	}

	@Override
	public void createWorld(IWorld world) {
		WorldPersist wp = (WorldPersist) world.getPersist(Persist.Kind.WORLD);
		if (wp == null)
			return;

		wp.setVar("seed", new JSON(seed));

		// Each start value is written only when its option is present.
		if (isSetDefaults()) {
			Integer startHeartContainers = findIntOpt("startHeartContainers");
			if (startHeartContainers != null)
				wp.setVar("startHeartContainers", new JSON(
						startHeartContainers));

			String startSceneId = findStrOpt("startSceneId");
			if (startSceneId != null)
				wp.setVar("startSceneId", new JSON(startSceneId));

			Vec2D startPos = findVecOpt("startPos");
			if (startPos != null)
				wp.setVar("startPos", new JSON(JSONUtil.cVec2D, startPos));
		}
	}

	protected void setPlayerWorldName(PlayerData playerData) {

	}

	@Override
	public PlayerData createPlayerData(IWorld world, Player player) {
		PlayerData pd = new PlayerData(player.id, null);
		setPlayerWorldName(pd);
		Inventory inventory = pd.getInventory();
		WorldPersist wp = (WorldPersist) world.getPersist(Persist.Kind.WORLD);
		// The save point starts at the world's start scene and position, which createWorld may
		// have set from options.
		pd.setSavePointScene(wp.getStartSceneId());
		pd.setSavePointPos(wp.getStartPos());

		// Start hearts
		pd.setHeartContainers(wp.getStartHeartContainers()
				+ ((findBooleanOpt("disableHeartContainers") ? 0
						: startWithExtraHearts)));

		// Start money
		Integer startCoins = findIntOpt("startCoins");
		if (startCoins != null)
			pd.setCoins(startCoins);

		// Dungeons mapped
		Integer dungeonsMapped = findIntOpt("dungeonsMapped");
		if (dungeonsMapped != null)
			pd.setDungeonsMapped(dungeonsMapped);

		// Pets come first and may draw from the shared Random; the token, quest, book and
		// multiplayer options below are applied after setupQuests.
		createPets(pd);
		fillInventory(inventory);
		addTunics(world, pd);
		setupQuests(pd);

		// Have all the tokens
		if (hasOption("giveAllTokens")) {
			pd.getInventory().give(
					ItemRegistry.generate("BINOCULARS"));
			pd.getInventory().give(
					ItemRegistry.generate("I_CHING"));
			pd.getInventory().give(
					ItemRegistry.generate("IOU"));
			pd.getInventory().give(
					ItemRegistry.generate("TROPHY"));
			pd.getInventory().give(
					ItemRegistry.generate("PATENT"));
			pd.getInventory().give(
					ItemRegistry.generate("ERROR_LOG"));
			pd.getInventory().give(
					ItemRegistry.generate("LIBRARIAN"));
			pd.getInventory().give(
					ItemRegistry.generate("CRIME_FILE"));
		}

		if (hasOption("giveAllQuests")) {
			for (Journal.Quest quest : pd.getJournal().getAllQuests()) {
				quest.start();
			}
		}

		// Give all the library books
		if (hasOption("giveAllBooks")) {
			// Each registered library book is marked both dropped and owned.
			for (LibraryBook lb : Assets.getInstance()
					.getRegistry(LibraryBookRegistry.class).assets()) {
				pd.getLibraryBooks().setDropped(lb, true);
				pd.getLibraryBooks().setOwned(lb, true);
			}
		}

		// Unlock multiplayer
		if (hasOption("unlockMultiplayer")) {
			pd.setMultiplayerUnlocked(true);
		}

		return pd;
	}

	protected void setupQuests(PlayerData pd) {

	}

	protected void addTunics(IWorld world, PlayerData pd) {
		// A separate Random seeded from the game seed makes the tunic and potion choices depend
		// only on the seed, not on how far the shared Random has been used.
		Random rnd = new Random(getSeed());

		pd.setTunicPotionSeed(rnd.nextLong());

		ItemRegistry itemRegistry = Assets.getInstance().getRegistry(
				ItemRegistry.class);

		WorldPersist wp = (WorldPersist) world.getPersist(Persist.Kind.WORLD);

		if (hasOption("giveAllTunics")) {
			for (TunicPotion t : TunicsAndPotions.getAllTunics(pd)) {
				pd.getInventory().give(t.asTunicItem());
			}
		}

		if (hasOption("knowAllTunics")) {
			for (TunicPotion t : TunicsAndPotions.getAllTunics(pd)) {
				pd.addKnownDescription(t.getDescription());
			}
		}

		if (hasOption("giveAllPotions")) {
			for (TunicPotion t : TunicsAndPotions.getAllPotions(pd)) {
				// Sets the count to 99 rather than adding to it.
				pd.getInventory().setCount(t.asPotionItem(), 99);
			}
		}

		if (hasOption("knowAllPotions")) {
			for (TunicPotion t : TunicsAndPotions.getAllPotions(pd)) {
				pd.addKnownDescription(t.getDescription());
			}
		}

		// Each of the count draws picks uniformly from the potions that getAvailablePotions
		// returns for this player at that point.
		if (findIntOpt("startRandomPotions") != null) {
			int count = findIntOpt("startRandomPotions");
			for (int i = 0; i < count; ++i) {
				TunicPotion t = RandUtil.uniformChoice(rnd,
						TunicsAndPotions.getAvailablePotions(pd));
				pd.getInventory().give(t.asPotionItem());
			}
		}

		if (findIntOpt("startRandomTunics") != null) {
			int count = findIntOpt("startRandomTunics");
			for (int i = 0; i < count; ++i) {
				TunicPotion t = RandUtil.uniformChoice(rnd,
						TunicsAndPotions.getAvailableTunics(pd));
				pd.getInventory().give(t.asTunicItem());
			}
		}

	}

	private void addPet(Pet.Kind kind, PlayerData pd) {
		Pet pet = new Pet(kind);
		pet.setParent(pd);
		pet.setRecruited(true);
		pd.addPet(pet);
	}

	protected boolean defaultChickenPet() {
		return true;
	}

	/**
	 * Only the first pet= option is used, and it replaces both the random pet and the default pet.
	 */
	protected void createPets(PlayerData pd) {
		for (String opt : options) {
			if (opt.startsWith("pet=")) {
				String petId = opt.substring(4);
				addPet(Pet.Kind.valueOf(petId), pd);
				return;
			}
		}

		if (findDoubleOpt("startRandomPet") != null) {
			double rate = findDoubleOpt("startRandomPet");
			// The option is a probability drawn against the shared Random: 0.25 gives a random
			// starter one time in four, and a miss falls through to the default chicken.
			if (getRandom().nextDouble() < rate) {
				addPet(Pet.Kind.getRandomStarter(getRandom()), pd);
				return;
			}
		}

		if (defaultChickenPet())
			addPet(Pet.Kind.CHICKEN, pd);
	}

	protected void fillInventory(Inventory inventory) {
		for (String opt : options) {
			if (opt.startsWith("equip=")) {
				String itemId = opt.substring(6);
				inventory.give(ItemRegistry.generate(itemId));
			} else if (opt.startsWith("equipInf=")) {
				String itemId = opt.substring(9);
				GameItem gm = ItemRegistry.generate(itemId);
				// Ammo items from equipInf= get argument -1 before being given; other kinds are
				// given as generated.
				if (gm.getArgumentKind() == ItemDefinition.ArgumentKind.AMMO)
					gm.setArgument(-1);
				inventory.give(gm);
			}
		}

		for (GameItem gm : startWithItems) {
			inventory.give(gm);
		}

		addDefaultEquips(inventory);

		// Removals run after every give, including the config defaults, so dequip= can take away a
		// default item.
		for (String opt : options) {
			if (opt.startsWith("dequip=")) {
				String itemId = opt.substring(7);
				inventory.remove(ItemRegistry.generate(itemId));
			}
		}
	}

	protected String getInitialPlayerHasString() {
		String opt = findStrOpt("initialHas");
		if (opt == null)
			return "";
		return opt;
	}

	protected Set<String> getInitialPlayerHas() {
		Set<String> initialHas = new LinkedHashSet<String>();
		// An empty or missing value gives an empty set, not one holding an empty string; otherwise
		// "a,b,a" gives the ordered set [a, b].
		if (getInitialPlayerHasString().equals(""))
			return initialHas;
		else {
			String[] parts = getInitialPlayerHasString().split(",");
			for (String s : parts)
				initialHas.add(s);
			return initialHas;
		}
	}

	public void addDefaultEquips(Inventory inventory) {
		// The config's equip array lists item ids; each one is generated afresh and given.
		for (String s : config.get("equip").iterateArray(JSON.cString)) {
			inventory.give(ItemRegistry.generate(s));
		}
	}

	@Override
	public IObserver getObserver() {
		return observer;
	}

	public boolean isSetDefaults() {
		return setDefaults;
	}

	public void setSetDefaults(boolean setDefaults) {
		this.setDefaults = setDefaults;
	}

}
