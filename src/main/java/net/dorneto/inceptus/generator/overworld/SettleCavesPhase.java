package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.Random;

/**
 * Lets the cave manager settle once, as a single overworld phase step.
 */
public class SettleCavesPhase extends OverworldPhase {

	public SettleCavesPhase(Random r) {
		super(r);
	}

	@Override
	protected void runImpl() throws RetryException {
		data.caveManager.settle();
	}
	
	@Override
	public void render(Graphics2D g) {}

}
