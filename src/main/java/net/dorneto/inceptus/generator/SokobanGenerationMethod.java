/*
 * Carries the puzzle generator in use so listeners told through methodChange can reach it; it is
 * null until set is called.
 */
package net.dorneto.inceptus.generator;

import net.dorneto.zosoko.generator.IPuzzleGenerator;

public class SokobanGenerationMethod implements PartGenerator.IGenerationMethod {

	protected IPuzzleGenerator gen;

	public IPuzzleGenerator get() {
		return gen;
	}

	public void set(IPuzzleGenerator generator) {
		gen = generator;
	}
}
