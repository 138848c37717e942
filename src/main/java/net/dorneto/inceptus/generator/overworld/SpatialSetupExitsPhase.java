package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.inceptus.generator.spatial.overworld.OverworldSpatialGenerator;

/**
 * Asks the spatial generator passed for each group to set up its exits. The group itself is not
 * read.
 */
public class SpatialSetupExitsPhase extends AbstractSpatialPhase {

	public SpatialSetupExitsPhase(Random r) {
		super(r);
	}

	@Override
	protected void handleGroup(Group g, OverworldSpatialGenerator gen)
			throws RetryException {
		gen.setupExits();
	}
	
}
