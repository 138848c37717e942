/*
 * Defines the bat boss: six maximum hearts, a fixed 1.875 × 1.5 body and a single touch action
 * covering it. The STATE constants are the values its state is compared with; the factory's
 * bat-boss logic drives it. Sprite row and animation speed come from the current state and, while
 * rushing, from the flight vector.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public class BatBossMob extends BossMob {
	private static final long serialVersionUID = 1L;

	public static final int
		STATE_INITIAL = 0,
		STATE_STUNNED = 1,
		STATE_RISING = 2,
		STATE_HIDDEN = 3,
		STATE_RUSHING = 4,
		STATE_FLY_OUT = 5;
	
	protected Vec2D flightVector;
	
	public BatBossMob(String id) {
		super(id);
		setCharge(1);
		setJumpVelocity(0.7);
		setBaseSpeed(0.5);
		setBounds(new Rect2D(-0.9375, -0.5625, 1.875, 1.5));
		// Clearing first removes any inherited actions, so only the touch action sized to the new
		// bounds remains.
		getActions().clear();
		getActions().add(new Action("touch", getBounds()));
	}
	
	@Override
	public double getMaxHearts() {
		return 6;
	}
	
	public BatBossMob(String id, BatBossMob mob) {
		super(id, mob);
		this.flightVector = mob.flightVector;
	}
	
	public Vec2D getFlightVector() {
		return flightVector;
	}
	public void setFlightVector(Vec2D flightVector) {
		this.flightVector = flightVector;
		changed();
	}
	
	@Override
	public IMobLogic getLogic(IMobLogicFactory logic, IMobLogic inner) {
		return logic.makeBatBoss(inner);
	}
	
	/**
	 * Rushing rows start at 2, become 3 when |x| is under half of |y|, become 1 whenever x > 0,
	 * and gain 3 when y < 0; flight (1, -0.2) gives 1 then 4, and flight (0.1, 1) gives 3 then 1.
	 */
	protected int getSpriteRow() {
		if (getState() == STATE_RUSHING) {
			Vec2D f = getFlightVector();
			if (f == null)
				return 0;
			int r = 2;
			if (Math.abs(f.x) < Math.abs(f.y) / 2.0)
				r = 3;
			if (f.x > 0)
				r = 1;
			if (f.y < 0)
				r += 3;
			return r;
		}
		return 0;
	}
	
	protected int getAnimSlowness() {
		// Rising and rushing use slowness 0; every other state uses 4.
		switch (getState()) {
		case STATE_RISING:
			return 0;
		case STATE_RUSHING:
			return 0;
		default:
			return 4;
		}
	}
	
	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		ISprite root = factory.makeSprite("bat-boss", getSpriteRow(),
				SpriteTweaks.animationSlowness(getAnimSlowness()));
		return root;
	}

}
