/*
 * Reuses the dungeon room registry's loading, pointed at the /tmx/optionaloverworld/ resource
 * directory instead.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.inceptus.generator.dungeon.DungeonRoomRegistry;

public class OptionalObjectRegistry extends DungeonRoomRegistry {
	
	@Override
	protected String dirName() {
		return "/tmx/optionaloverworld/";
	}

}
