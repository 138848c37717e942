/*
 * A crab knight variant with its own spritesheet and 4 maximum hearts; a newly built one starts
 * holding a crab_shield action facing south.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;

public class ShieldedCrabKnightMob extends CrabKnightMob {
	private static final long serialVersionUID = 1L;

	public ShieldedCrabKnightMob(String name) {
		super(name);
		addAction(new Action("crab_shield", Direction.S));
	}

	public ShieldedCrabKnightMob(String name, Mob mob) {
		// Adds no shield action; the copy relies on what the superclass constructor carries over
		// from mob.
		super(name, mob);
	}
	
	@Override
	public double getMaxHearts() {
		return 4;
	}
	
	@Override
	protected String spriteSheet() {
		return "shieldedcrabknight";
	}
}
