package net.dorneto.inceptus.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dorneto.inceptus.generator.dungeon.DungeonMonster;

/**
 * The monsters the Cane of Kantou can summon. The item's argument is an index into getValues(),
 * and the menu lists them in the same order.
 */
public class CaneOfKantou {

	private static CaneOfKantou instance;

	private final List<IMobFactory> values;

	private CaneOfKantou() {
		// Every dungeon monster, bosses included, in declaration order.
		values = Collections.unmodifiableList(
				Arrays.<IMobFactory>asList(DungeonMonster.values()));
	}

	public static synchronized CaneOfKantou getInstance() {
		if (instance == null)
			instance = new CaneOfKantou();
		return instance;
	}

	/**
	 * Read-only; the same list on every call.
	 */
	public List<IMobFactory> getValues() {
		return values;
	}
}
