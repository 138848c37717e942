/*
 * Describes how an image is recolored, parsed from JSON as either a bare kind name or an array of
 * name then options. The name is upper-cased before lookup, so any letter case matches an enum
 * constant. Only the palette-swap kind also decodes its options, into a map from string keys to
 * lists of integer-to-integer color palettes.
 */
package net.dorneto.inceptus.frontend.view;

import java.util.List;
import java.util.Map;

import net.dorneto.gameutil.DefaultHashMap;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class ColoringMethod {
	public enum Kind {
		COLORIZE, HUESHIFT, PALETTESWAP, GRAYSCALE, INVERT,
	}

	private Kind kind;
	private JSON options;
	/**
	 * Filled only for PALETTESWAP; null for every other kind.
	 */
	private DefaultHashMap<String,List<Map<Integer,Integer>>> paletteSwaps;

	public ColoringMethod(Kind kind, JSON options) {
		this.options = options;
		this.kind = kind;
		if (kind == Kind.PALETTESWAP) {
			paletteSwaps = options.as(JSONUtil.cDefaultHashMap(
					JSON.cList(Pictures.PaletteSwap.cPalette)));
		}
	}

	/**
	 * For an array the first element names the kind and the optional second holds the options; for
	 * a bare string the options are null.
	 */
	public ColoringMethod(JSON json) {
		this(
				Kind.valueOf((json.isArray() ? json.getString(0) : json.asString()).toUpperCase()),
				json.isArray() ? json.opt(1) : null);
	}

	public Kind kind() {
		return kind;
	}

	public JSON options() {
		return options;
	}

	public DefaultHashMap<String, List<Map<Integer, Integer>>> paletteSwaps() {
		return paletteSwaps;
	}
}
