/*
 * Derives a dungeon level's look and label from a seed and the generator's Params: a three-colour
 * palette, a tile sheet, music, a palette variant and a "Level N - name" description. The
 * constructor computes these in a fixed order from one seeded Random, and apply() then stamps them
 * onto every scene of a map. Palette colours pack three components, each 0 to 5, into 4-bit fields
 * of an int.
 */
package net.dorneto.inceptus.generator.dungeon;

import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;

public class DungeonVisualStyle {

	private long seed;
	private Random random;
	private DungeonMapGenerator.Params params;
	
	private Biome biome;
	private Pindxed scheme;
	private String tileSheetName;
	private String description;
	private String name;
	private String music;
	private int paletteVariant;
	
	public DungeonVisualStyle(long seed, DungeonMapGenerator.Params params) {
		this.seed = seed;
		random = new Random(seed);
		this.params = params;
		this.biome = params.theme;
		// Order matters here: generateScheme, chooseTileSheet, chooseMusic and the variant draw
		// all share random, so reordering them changes every later pick. generateDescription uses
		// its own Random(seed).
		scheme = generateScheme();
		tileSheetName = chooseTileSheet();
		description = generateDescription();
		music = chooseMusic();
		if (params.paletteVariant != null)
			paletteVariant = params.paletteVariant;
		else
			paletteVariant = random.nextInt();
	}
	
	protected String chooseMusic() {
		return RandUtil.choice(random,  biome.getMusic());
	}
	
	protected String chooseTileSheet() {
		if (params.tilesheet != null)
			return params.tilesheet;
		if (params.theme.optTilesheet() != null)
			return params.theme.optTilesheet();
		
		// Used only when neither Params nor the theme names a sheet; one is then picked uniformly
		// from the theme config's "randomTilesheets" list.
		List<String> sheetNames = params.theme.config().getList(JSON.cString, "randomTilesheets");
		return sheetNames.get(random.nextInt(sheetNames.size()));
	}
	
	protected String generateDescription() {
		String levelName = "";
		// level is zero-based, and -1 means no prefix; for example, level 2 gives "Level 3 - ".
		if (params.level != -1)
			levelName += "Level " + Integer.toString(params.level+1) + " - ";
		
		// A fresh Random from the same seed keeps the name independent of how many values the
		// palette and tile-sheet steps drew.
		DungeonNameGenerator nameGen = new DungeonNameGenerator(
			new Random(seed), params.theme.id());
		// Side effect: stores the bare name for getName(), without the level prefix.
		name = nameGen.generate();
		
		return levelName + name;
	}

	public void apply(GameMap map) {
		BlockAppearance appear = new BlockAppearance(
			tileSheetName, scheme, params.theme.id(), paletteVariant);
		for (Scene s: map) {
			s.setAppearance(0, appear);
			s.setPrimaryBiomeId(biome.id());
		}
		map.setDescription(description);
	}

	/**
	 * Splits a packed colour into its three 4-bit fields, e.g. 0x253 gives {2, 5, 3}; this is the
	 * inverse of compose.
	 */
	protected int[] decompose(int color) {
		return new int[] { (color>>8)&0xf, (color>>4)&0xf, color&0xf };
	}
	
	/**
	 * Packs three components into 4-bit fields, e.g. {2, 5, 3} gives 0x253; the assert holds each
	 * component to 0..5 only when assertions are enabled.
	 */
	protected int compose(int[] components) {
		assert 0 <= components[0] && components[0] <= 5
			&& 0 <= components[1] && components[1] <= 5
			&& 0 <= components[2] && components[2] <= 5;
		return components[0] << 8 | components[1] << 4 | components[2];
	}

	/**
	 * Reads a config value as a fixed number or a random range. An int or a one-element array is
	 * used as is. [base, n] gives base plus 0..n-1. [base, n, step] gives base plus step times
	 * 0..n-1, so [1, 3, 2] yields 1, 3 or 5.
	 */
	private int parseFunc(JSON elm) {
		if (elm.isInt())
			return elm.asInt();
		Integer[] vals = elm.asArray(JSON.cInt);
		if (vals.length == 1)
			return vals[0];
		else if (vals.length == 2)
			return vals[0] + random.nextInt(vals[1]);
		else
			return vals[0] + random.nextInt(vals[1])*vals[2];
	}
	
	protected int choosePrimaryComponent() {
		JSON elm = params.theme.config()
			.get("colorSchemeGen").get("primary");
		return parseFunc(elm);
	}
	
	protected boolean boostGreen() {
		JSON elm = params.theme.config()
			.get("colorSchemeGen").get("boostGreen");
		// The config holds either the string "random", which means a coin flip, or a boolean.
		if (elm.isString() && elm.asString().equals("random"))
			return random.nextBoolean();
		return elm.asBoolean();
	}
	
	protected int primaryComponentAmount() {
		JSON elm = params.theme.config()
			.get("colorSchemeGen").get("primaryAmount");
		return parseFunc(elm);
	}

	protected int baseR() {
		JSON elm = params.theme.config()
			.get("colorSchemeGen").get("baseRed");
		return parseFunc(elm);
	}

	protected int baseG() {
		JSON elm = params.theme.config()
			.get("colorSchemeGen").get("baseGreen");
		return parseFunc(elm);
	}

	protected int baseB() {
		JSON elm = params.theme.config()
			.get("colorSchemeGen").get("baseBlue");
		return parseFunc(elm);
	}
	
	/**
	 * Builds a middle colour from the base red, green and blue, with the primary index (which must
	 * be 0 to 2) set to primaryAmount. A dark colour lowers each component by 1 or 2, stopping at
	 * 0. A light colour raises each component of the middle by 1 or 2, stopping at 5.
	 */
	protected Pindxed generateScheme() {
		int[] a = { baseR(), baseG(), baseB() };
		int primary = choosePrimaryComponent();
		
		a[primary] = primaryComponentAmount();
		// primaryComponentAmount() is evaluated again here, so with a random range green can get a
		// different amount than the primary.
		if (boostGreen())
			a[1] = primaryComponentAmount();
		int col4 = compose(a);
		
		for (int i=0; i<3; i++) {
			a[i] -= random.nextInt(2)+1;
			if (a[i] < 0) a[i] = 0;
		}
		// Keeps the dark colour from being all zero: {1,1,2} minus {1,1,2} gives {0,0,0}, which
		// becomes {0,0,1} when primary is 2.
		if (a[0] == 0 && a[1] == 0 && a[2] == 0)
			a[primary] = 1;
		int col3 = compose(a);
		
		// The light colour starts from the middle colour, not from the darkened array.
		a = decompose(col4);
		for (int i=0; i<3; i++) {
			a[i] += random.nextInt(2)+1;
			if (a[i] > 5) a[i] = 5;
		}
		int col5 = compose(a);
		// The first value passed is 0, followed by the dark, middle and light colours.
		return new Pindxed(0, col3, col4, col5);
	}
	
	public String getName() {
		return name;
	}
	
	public String getMusic() {
		return music;
	}
}
