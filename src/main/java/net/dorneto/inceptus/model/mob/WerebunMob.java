/*
 * A CrabKnightMob variant with the "werebun" sheet, 4 hearts and a jump velocity of 0.1. Its
 * slowness depends on state.
 */
package net.dorneto.inceptus.model.mob;

public class WerebunMob extends CrabKnightMob {

	private static final long serialVersionUID = 1L;

	public WerebunMob(String name) {
		super(name);
		setJumpVelocity(0.1);
	}
	
	/**
	 * Accepts any Mob as the source, not only a WerebunMob.
	 */
	public WerebunMob(String name, Mob mob) {
		super(name, mob);
	}

	@Override
	public double getMaxHearts() {
		return 4.0;
	}

	@Override
	protected String spriteSheet() { return "werebun"; }

	@Override
	public int slowness() {
		// State 1 gives slowness 1, and every other state, such as 0 or 2, gives 2.
		if (getState() == 1) return 1;
		else return 2;
	}
}
