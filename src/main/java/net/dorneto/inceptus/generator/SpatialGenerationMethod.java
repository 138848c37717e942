/*
 * Carries the room generator in use, fixed at construction, so listeners told through methodChange
 * can reach it.
 */
package net.dorneto.inceptus.generator;

import net.dorneto.inceptus.generator.spatial.dungeon.SpatialRoomGenerator;

public class SpatialGenerationMethod implements
		PartGenerator.IGenerationMethod {

	protected SpatialRoomGenerator gen;

	public SpatialGenerationMethod(SpatialRoomGenerator generator) {
		gen = generator;
	}

	public SpatialRoomGenerator get() {
		return gen;
	}

}
