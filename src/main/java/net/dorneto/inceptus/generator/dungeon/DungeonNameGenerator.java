/*
 * Builds random fantasy names for dungeon levels from fixed word lists split by theme. Each raw
 * word array mixes plain strings, which go to the shared "dungeon_misc_level" pool, with f(theme,
 * text) entries, which go only to that theme's pool. process() turns each array into a
 * theme-to-list map. The constructor rebuilds those maps, then keeps one list per word kind for
 * its theme, falling back to the shared pool. generate() either uses a fixed cave pattern or a
 * randomly chosen Template, whose assemble method calls the word accessors, each drawing from the
 * one Random.
 */
package net.dorneto.inceptus.generator.dungeon;

import assets.Assets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

public class DungeonNameGenerator {

	/**
	 * Every word pick and the template choice draw from this in call order, so the sequence of
	 * calls fixes which random value each word gets.
	 */
	private Random random;
	/**
	 * Theme key used to select word lists; a value starting with "cave_" also switches generate()
	 * to the cave pattern.
	 */
	private String theme;
	
	/**
	 * Each of these seven lists is non-empty, because a list is only created when a word is added
	 * to it and every raw array has plain entries for the fallback pool.
	 */
	private List<String> places;
	private List<String> subjects;
	private List<String> placeDescs;
	private List<String> subjectDescs;
	private List<String> titles;
	private List<String> syllables;
	private List<String> emotions;
	
	public DungeonNameGenerator(Random rng, String theme) {
		// Rebuilds all seven static maps from the raw arrays on every construction; it must run
		// before the getThemedText calls below, which read those maps.
		process();
		random = rng;
		this.theme = theme;
		
		// Each word kind falls back on its own: for "cave_ice" the placeDescs list is Frozen and
		// Ice, while places has no cave_ice entries and so comes from the shared pool.
		places = getThemedText(allPlaces);
		subjects = getThemedText(allSubjects);
		placeDescs = getThemedText(allPlaceDescs);
		subjectDescs = getThemedText(allSubjectDescs);
		titles = getThemedText(allTitles);
		syllables = getThemedText(allSyllables);
		emotions = getThemedText(allEmotions);
	}
	
	/**
	 * Returns the theme's list if one exists, else the "dungeon_misc_level" list. A theme's list
	 * holds only words tagged with that theme and never the plain words, so for
	 * "dungeon_built_level" the places are Academy, Arena, Castle and so on, but not Birthplace.
	 * Titles, syllables and emotions have no tagged words, so every theme gets their shared list.
	 */
	private List<String> getThemedText(Map<String,List<String>> texts) {
		if (texts.get(theme) == null)
			return texts.get("dungeon_misc_level");
		else
			return texts.get(theme);
	}
	
	public String generate() {
		// Themes starting with "cave_" always use the place-of-emotion pattern, e.g. "Frozen
		// Valley of Grief" for cave_ice or "Hidden Grottoes of Regret" for cave_normal; any other
		// theme picks one of the eight templates with equal chance.
		if (theme.startsWith("cave_"))
			return placeDesc() + " " + place() + " of " + emotion();
		else
			return Template.values()[random.nextInt(Template.values().length)].assemble(this);
	}
	
	/**
	 * Each constant is one name pattern. Java evaluates the concatenated accessor calls left to
	 * right, so the order of picks within a pattern fixes which random value each word receives.
	 */
	protected enum Template {
		/**
		 * Example for dungeon_built_level: "Ancient Temple of the Golden Gods". The subject words
		 * here come from the shared pool, because no subject or subject description is tagged with
		 * that theme.
		 */
		A { public String assemble(DungeonNameGenerator g) {
			return g.placeDesc() + " " + g.place() + " of the " + g.subjectDesc() + " " + g.subject();
		}},
		
		B { public String assemble(DungeonNameGenerator g) {
			return g.place() + " of the " + g.subjectDesc() + " " + g.subject();
		}},
		
		C { public String assemble(DungeonNameGenerator g) {
			return g.place() + " of the " + g.syllable() + " " + g.subject();
		}},
		
		/**
		 * The two syllable() calls are independent draws, so the same syllable can appear twice,
		 * e.g. "Kal Kal Old Gate".
		 */
		D { public String assemble(DungeonNameGenerator g) {
			return g.syllable() + " " + g.syllable() + " " + g.placeDesc() + " " + g.place();
		}},
		
		E { public String assemble(DungeonNameGenerator g) {
			return g.place() + " of the " + g.subjectDesc() + " " + g.subject() + " of " + g.syllable();
		}},
		
		F { public String assemble(DungeonNameGenerator g) {
			return g.syllable() + " " + g.placeDesc() + " " + g.place();
		}},
		
		G { public String assemble(DungeonNameGenerator g) {
			return g.place() + " of " + g.title() + " " + g.syllable();
		}},
		
		H { public String assemble(DungeonNameGenerator g) {
			// Possessive form, e.g. "Lord Mal's Shrine".
			return g.title() + " " +	g.syllable() + "'s " + g.place();
		}},

		/**
		 * The lone semicolon ends the constant list before the abstract method that each constant
		 * overrides.
		 */
		;
		public abstract String assemble(DungeonNameGenerator g);
	}
	
	/**
	 * Each accessor draws one uniform index into its list. Because the lists are never empty, the
	 * bound passed to nextInt is always at least 1.
	 */
	protected String syllable() {
		return syllables.get(random.nextInt(syllables.size()));
	}
	
	protected String subject() {
		return subjects.get(random.nextInt(subjects.size()));
	}
	
	protected String subjectDesc() {
		return subjectDescs.get(random.nextInt(subjectDescs.size()));
	}
	
	protected String place() {
		return places.get(random.nextInt(places.size()));
	}
	
	protected String placeDesc() {
		return placeDescs.get(random.nextInt(placeDescs.size()));
	}
	
	protected String title() {
		return titles.get(random.nextInt(titles.size()));
	}
	
	protected String emotion() {
		return emotions.get(random.nextInt(emotions.size()));
	}
	
	//--------------
	// Word Lists
	//--------------
	
	private static class Text {
		public String text;
	}
	
	/**
	 * Adds the theme tag to a word; process() checks for this subclass to decide which pool the
	 * word joins.
	 */
	private static class FilteredText extends Text {
		public String theme;
	}
	
	/**
	 * Returns Object so that tagged and plain words can sit in the same Object[] array, which
	 * process() later tells apart with instanceof.
	 */
	private static Object f(String theme, String text) {
		FilteredText x = new FilteredText();
		x.text = text;
		x.theme = theme;
		return x;
	}
	
	/**
	 * Array order fixes list order, and so which word a given random index picks. The same word
	 * may sit under several themes, e.g. Cave under both dungeon_cave_level and cave_normal,
	 * because each copy lands in a different list. A word listed twice under one theme would be
	 * picked twice as often.
	 */
	private static final Object[] RAW_PLACES = {
		f("dungeon_built_level", "Academy"),
		f("dungeon_water_level", "Aqueduct"),
		f("dungeon_built_level", "Arena"),
		f("dungeon_water_level", "Basin"),
		"Birthplace",
		"Carvings",
		f("dungeon_built_level", "Castle"),
		f("dungeon_built_level", "Cathedral"),
		f("dungeon_cave_level", "Cave"),
		f("dungeon_cave_level", "Caverns"),
		f("cave_normal", "Cave"),
		f("cave_normal", "Caverns"),
		f("dungeon_built_level", "Chapel"),
		f("dungeon_built_level", "Citadel"),
		"Convent",
		"District",
		"Dome",
		f("dungeon_dark_level", "Dungeon"),
		f("dungeon_built_level", "Fortress"),
		f("dungeon_water_level", "Fountains"),
		f("dungeon_jungle_level", "Gardens"),
		"Gate",
		f("dungeon_cave_level", "Grottoes"),
		f("cave_normal", "Grottoes"),
		f("dungeon_jungle_level", "Grove"),
		"Hill",
		f("dungeon_water_level", "Island"),
		f("dungeon_jungle_level", "Jungle"),
		"Labyrinth",
		f("dungeon_water_level", "Lagoon"),
		"Landscape",
		f("dungeon_built_level", "Mausoleum"),
		f("dungeon_built_level", "Minaret"),
		f("dungeon_built_level", "Monastery"),
		"Monument",
		f("dungeon_cave_level", "Mountains"),
		f("dungeon_built_level", "Museum"),
		f("dungeon_dark_level", "Necropolis"),
		f("dungeon_built_level", "Obelisk"),
		f("dungeon_built_level", "Palace"),
		f("dungeon_jungle_level", "Park"),
		f("dungeon_built_level", "Pavilion"),
		f("dungeon_water_level", "Pond"),
		f("dungeon_water_level", "Reservoir"),
		f("dungeon_built_level", "Rotunda"),
		f("dungeon_built_level", "Salt Mines"),
		"Sanctuary",
		"Shrine",
		f("dungeon_built_level", "Spires"),
		"Square",
		f("dungeon_built_level", "Stadium"),
		"Statues",
		f("dungeon_cave_level", "Swamp"),
		f("dungeon_built_level", "Temple"),
		f("dungeon_built_level", "Terrace"),
		f("dungeon_cave_level", "Tomb"),
		f("cave_normal", "Tomb"),
		f("dungeon_built_level", "Tower"),
		"Valley",
		f("dungeon_built_level", "Walled City"),
		f("dungeon_water_level", "Waterworks"),
		"Wilderness",
		f("dungeon_jungle_level", "Woods")
	};
	private static final Object[] RAW_SUBJECTS = {
		f("dungeon_dark_level", "Actualization"),
		f("dungeon_jungle_level", "Amazons"),
		"Ancestors",
		"Angel",
		"Army",
		"Bear",
		"Birds",
		"Brigands",
		"Children",
		"Concubines",
		"Confusion",
		f("dungeon_dark_level", "Darkness"),
		"Dragon",
		f("dungeon_dark_level", "Dragon"),
		f("dungeon_water_level", "Dragon"),
		f("dungeon_jungle_level", "Dragon"),
		f("dungeon_jungle_level", "Forest"),
		"Gods",
		f("dungeon_dark_level", "Gods"),
		"Grandeur",
		"Harem",
		"Herdsmen",
		"Horses",
		"Illumination",
		"Interregnum",
		"King",
		"Kings",
		"Lady",
		"Light",
		"Maiden",
		"Maidens",
		"Massacre",
		"Meditation",
		"Mind",
		"Miracle",
		"Mourning",
		"Mysteries",
		"Orphans",
		"Patriarchs",
		"Peace",
		f("dungeon_dark_level", "Plague"),
		"Plains",
		"Queen",
		f("dungeon_dark_level", "Resurrection"),
		"Retreat",
		"Revelation",
		f("dungeon_water_level", "River"),
		"Sage",
		"Saints",
		"Soldier",
		f("dungeon_dark_level", "Terror"),
		"Tribes",
		f("dungeon_jungle_level", "Tribes"),
		"Unicorn",
		"Vengeance",
		"Warriors",
		"Women"
	};
	private static final Object[] RAW_PLACEDESCS = {
		f("dungeon_built_level", "Abandoned"),
		f("dungeon_built_level", "Ancient"),
		f("dungeon_built_level", "Antique"),
		f("dungeon_built_level", "Baroque"),
		f("dungeon_dark_level", "Black"),
		f("dungeon_jungle_level", "Botanical"),
		"Bronze",
		f("dungeon_cave_level", "Buried"),
		"Classical",
		"Clinker-Built",
		"Colonial",
		f("dungeon_cave_level", "Copper"),
		"Crenellated",
		"Cursed",
		f("dungeon_built_level", "Cursed"),
		f("dungeon_jungle_level", "Cursed"),
		f("dungeon_dark_level", "Cursed"),
		"Decorated",
		"Dynastic",
		f("dungeon_built_level", "Echoing"),
		f("dungeon_dark_level", "Forbidden"),
		f("dungeon_jungle_level", "Forbidden"),
		f("dungeon_built_level", "Fortified"),
		"Gilded",
		"Glittering",
		"Golden",
		"Great",
		f("dungeon_built_level", "Great"),
		"Hallowed",
		f("dungeon_built_level", "Hallowed"),
		f("dungeon_dark_level", "Hallowed"),
		f("dungeon_jungle_level", "Hanging"),
		"Hidden",
		f("dungeon_built_level", "High"),
		"Historic",
		"Illustrated",
		"Living",
		"Lofty",
		"Lost",
		f("dungeon_cave_level", "Lost"),
		f("dungeon_built_level", "Marble"),
		f("dungeon_built_level", "Medieval"),
		"Memorial",
		f("dungeon_jungle_level", "Moss-Grown"),
		"Old",
		f("dungeon_built_level", "Old"),
		"Painted",
		f("dungeon_jungle_level", "Pleasure"),
		f("dungeon_built_level", "Preserved"),
		"Recursive",
		"Red",
		f("dungeon_built_level", "Reinforced"),
		f("dungeon_cave_level", "Rock-Hewn"),
		f("dungeon_built_level", "Rock-Hewn"),
		"Royal",
		"Ruined",
		f("dungeon_built_level", "Ruined"),
		f("dungeon_jungle_level", "Sacred"),
		"Shaded",
		f("dungeon_dark_level", "Shadowy"),
		"Silent",
		f("dungeon_cave_level", "Silver"),
		f("dungeon_dark_level", "Spiral"),
		f("dungeon_cave_level", "Subterranean"),
		"Variegated",
		"Yellow",
		f("cave_ice", "Frozen"),
		f("cave_ice", "Ice"),
		f("cave_glitch", "Glitched"),
		f("cave_glitch", "Corrupted"),
	};
	private static final Object[] RAW_SUBJECTDESCS = {
		"Abandoned",
		"Aged",
		f("dungeon_cave_level", "Ancient"),
		"Antique",
		f("dungeon_cave_level", "Buried"),
		"Chosen",
		"Classical",
		f("dungeon_dark_level", "Cursed"),
		f("dungeon_dark_level", "Demonic"),
		"Destined",
		"Divine",
		f("dungeon_cave_level", "Dwarven"),
		"Elfin",
		"Eternal",
		"Ethereal",
		"Everlasting",
		"Exquisite",
		f("dungeon_dark_level", "Fallen"),
		f("dungeon_dark_level", "Forbidden"),
		"Forgotten",
		f("dungeon_dark_level", "Ghostly"),
		f("dungeon_cave_level", "Goblin"),
		"Golden",
		"Great",
		"Hereditary",
		"Hidden",
		"Holy",
		"Honored",
		"Ineffectual",
		"Infallible",
		"Inspired",
		"Living",
		"Lost",
		"Medieval",
		"Millennial",
		f("dungeon_dark_level", "Mystical"),
		"Old",
		"Oppressed",
		f("dungeon_cave_level", "Prehistoric"),
		"Presumptuous",
		"Radiant",
		"Respected",
		"Revered",
		"Sacred",
		"Saintly",
		"Sinful",
		"Sybaritic",
		"Tenfold",
		"Thousandfold",
		f("dungeon_dark_level", "Undead"),
		"Unfortunate",
		f("dungeon_dark_level", "Unholy"),
		"Unknown",
		"Virtuous",
		"Youthful",
		"Zealous"
	};
	/**
	 * None of these entries are tagged, so every theme draws titles from this single shared list;
	 * the same holds for the syllable and emotion arrays below.
	 */
	private static final Object[] RAW_TITLES = {
		"Brother",
		"Chancellor",
		"Councillor",
		"Dame",
		"Emperor",
		"Empress",
		"Father",
		"General",
		"Governor",
		"King",
		"Lady",
		"Lord",
		"Madame",
		"Master",
		"Mistress",
		"Mother",
		"Prince",
		"Princess",
		"Queen",
		"Reverend",
		"Sir",
		"Sister"
	};
	private static final Object[] RAW_SYLLABLES = {
		"Ael",
		"Ais",
		"Al",
		"Am",
		"Anar",
		"Ang",
		"Awn",
		"Bam",
		"Bang",
		"Baq",
		"Bel",
		"Beu",
		"Bis",
		"Bynna",
		"Cahal",
		"Cair",
		"Cam",
		"Cang",
		"Csiz",
		"Damos",
		"Danan",
		"Dar",
		"Dashi",
		"Dayil",
		"Del",
		"Dis",
		"Diu",
		"Dree",
		"Elon",
		"Em",
		"Eng",
		"Eret",
		"Es",
		"Esh",
		"Fal",
		"Fan",
		"Fanan",
		"Fang",
		"Fel",
		"Fis",
		"Forr",
		"Gair",
		"Gal",
		"Gam",
		"Ghu",
		"Gis",
		"Gol",
		"Gosp",
		"Gru",
		"Gwen",
		"Heng",
		"Hil",
		"Hish",
		"Hon",
		"Hosk",
		"Huoi",
		"Iblin",
		"Il",
		"Im",
		"Ing",
		"Ishra",
		"Iyil",
		"Jair",
		"Jal",
		"Janan",
		"Jang",
		"Jel",
		"Jibb",
		"Jis",
		"Johel",
		"Jue",
		"Kain",
		"Kal",
		"Kam",
		"Kang",
		"Karan",
		"Kel",
		"Keru",
		"Kier",
		"Kis",
		"Kor",
		"Koux",
		"Kyar",
		"Lais",
		"Lal",
		"Lam",
		"Lanal",
		"Lang",
		"Lau",
		"Lel",
		"Lil",
		"Lior",
		"Luan",
		"Lys",
		"Mael",
		"Mais",
		"Mal",
		"Manan",
		"Mang",
		"Mero",
		"Meux",
		"Minar",
		"Nael",
		"Nai",
		"Nal",
		"Nan",
		"Nasri",
		"Nil",
		"Ning",
		"Niuq",
		"Nong",
		"Nur",
		"Og",
		"Ong",
		"Ordis",
		"Os",
		"Oul",
		"Pael",
		"Pal",
		"Pana",
		"Pel",
		"Peng",
		"Pil",
		"Pin",
		"Piya",
		"Porol",
		"Poy",
		"Qual",
		"Quang",
		"Quis",
		"Rahar",
		"Ran",
		"Ras",
		"Rel",
		"Rhi",
		"Riv",
		"Riyou",
		"Sarr",
		"Schela",
		"Sen",
		"Seng",
		"Senra",
		"Shuar",
		"Siax",
		"Syan",
		"Taha",
		"Tam",
		"Taure",
		"Teng",
		"Thal",
		"Tri",
		"Tuol",
		"Twio",
		"Uan",
		"Uher",
		"Ulim",
		"Usa",
		"Uun",
		"Vaex",
		"Vai",
		"Val",
		"Vao",
		"Vin",
		"Viya",
		"Vuhur",
		"Weng",
		"Wingh",
		"Wo",
		"Wych",
		"Xaa",
		"Xin",
		"Yahao",
		"Yal",
		"Yao",
		"Yeng",
		"Yin",
		"Zan",
		"Zer",
		"Zerel",
		"Zil",
		"Ziu",
		"Zu"
	};
	private static final Object[] RAW_EMOTIONS = {
		"Acceptance",
		"Aggression",
		"Ambivalence",
		"Apathy",
		"Anxiety",
		"Confusion",
		"Contempt",
		"Depression",
		"Doubt",
		"Envy",
		"Embarrassment",
		"Forgiveness",
		"Frustration",
		"Grief",
		"Guilt",
		"Hatred",
		"Horror",
		"Hostility",
		"Homesickness",
		"Hunger",
		"Hysteria",
		"Interest",
		"Loneliness",
		"Paranoia",
		"Pity",
		"Pride",
		"Rage",
		"Regret",
		"Remorse",
		"Shame",
		"Suffering"	
	};
	
	/**
	 * Reassigned by process() on each constructor call; instances keep references to the lists
	 * inside whichever maps were current when they were built.
	 */
	private static Map<String,List<String>> allPlaces;
	private static Map<String,List<String>> allSubjects;
	private static Map<String,List<String>> allPlaceDescs;
	private static Map<String,List<String>> allSubjectDescs;
	private static Map<String,List<String>> allTitles;
	private static Map<String,List<String>> allSyllables;
	private static Map<String,List<String>> allEmotions;
	
	/**
	 * Get-or-create: adds an empty list for the theme when it is absent, so callers can add to the
	 * result directly.
	 */
	private static List<String> textsForTheme(Map<String,List<String>> texts, String theme) {
		List<String> ts = texts.get(theme);
		if (ts == null) {
			ts = new ArrayList<String>();
			texts.put(theme, ts);
		}
		return ts;
	}
	
	/**
	 * Routes each entry: a FilteredText goes to its own theme's list and anything else goes to
	 * "dungeon_misc_level", keeping array order within each list.
	 */
	private static Map<String,List<String>> process(Object[] texts) {
		Map<String,List<String>> allTexts = new HashMap<String,List<String>>();
		for (Object o: texts) {
			if (o instanceof FilteredText) {
				FilteredText t = (FilteredText)o;
				textsForTheme(allTexts, t.theme).add(t.text);
			}
			else {
				// The assert only runs with assertions enabled; otherwise an entry that is not a
				// String fails at the cast below with a ClassCastException.
				assert o instanceof String;
				textsForTheme(allTexts, "dungeon_misc_level").add((String)o);
			}
		}
		return allTexts;
	}
	
	/**
	 * Fills all seven maps in one pass; the constructor depends on them being set before it looks
	 * up its themed lists.
	 */
	private static void process() {
		allPlaces = process(RAW_PLACES);
		allSubjects = process(RAW_SUBJECTS);
		allPlaceDescs = process(RAW_PLACEDESCS);
		allSubjectDescs = process(RAW_SUBJECTDESCS);
		allTitles = process(RAW_TITLES);
		allSyllables = process(RAW_SYLLABLES);
		allEmotions = process(RAW_EMOTIONS);
	}
	
	private static JSON _config;
	
	/**
	 * Loads the dungeon_names.json asset on the first call and caches it in _config for later
	 * calls.
	 */
	private static JSON config() {
		if (_config == null)
			_config = Assets.getInstance().getLoader(JSONLoader.class)
			.get("/generation/dungeon_names.json");
		return _config;
	}
}
