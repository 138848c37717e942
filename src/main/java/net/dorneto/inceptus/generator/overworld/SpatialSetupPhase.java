/*
 * Must run before phases that read data.spatialGenerators by group id. It sizes that list to the
 * group count and stores each generator at its group's id. Every mob position on the map is
 * gathered before the groups are handled.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.generator.spatial.overworld.OverworldSpatialGenerator;
import net.dorneto.inceptus.model.mob.Mob;

/**
 * Records mob positions and creates a spatial generator for each group.
 */
public class SpatialSetupPhase extends AbstractSpatialPhase {

	public SpatialSetupPhase(Random r) {
		super(r);
	}
	
	@Override
	protected void runImpl() throws RetryException {
		// Filling with nulls lets handleGroup use set(g.id), which requires group ids in 0 to
		// size-1.
		data.spatialGenerators = new ArrayList<>(data.groups.size());
		for (int i=0; i<data.groups.size(); i++) {
			data.spatialGenerators.add(null);
		}
		
		for (int x=0; x<data.map.getWidth(); x++) {
			for (int y=0; y<data.map.getHeight(); y++) {
				for (Mob m: data.map.getScene(x, y).getMobs()) {
					// Positions are floored to whole cells.
					data.mobPositions.add(m.getPosition().floor());
				}
			}
		}
		
		super.runImpl();
	}
	
	@Override
	protected void handleGroup(Group g,
			OverworldSpatialGenerator gen) throws RetryException {
		// Still null here, since the list was just filled with nulls.
		assert gen == null;
		OverworldSpatialGenerator spatialGenerator =
				new OverworldSpatialGenerator(RandUtil.sub(r), data, g);
		data.spatialGenerators.set(g.id, spatialGenerator);
	}
	
}
