/*
 * A 12-heart boss with charge 1, speed 0.125 and jump velocity 0.15. Its sleep, waking and three
 * fighting states select the sprite row and animation kind on the "witch-boss" sheet. The
 * constructor replaces the inherited actions with one touch action over its bounds.
 * setTravelDirection calls changed().
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class WitchBossMob extends BossMob {
	private static final long serialVersionUID = 1L;

	public static final int STATE_SLEEP = 0;
	public static final int STATE_WAKING = 1;
	public static final int STATE_FIGHTING_INITIAL = 2;
	public static final int STATE_FIGHTING_BROOMSTICK = 3;
	public static final int STATE_FIGHTING_EYE = 4;
	
	protected Vec2D travelDirection;
	
	public WitchBossMob(String name) {
		super(name);
		setCharge(1);
		setBaseSpeed(0.125);
		setJumpVelocity(0.15);
		
		// The box spans x from -0.625 to 0.625 and y from -0.5625 to 0.9375, so it is taller than
		// it is wide.
		setBounds(new Rect2D(-0.625, -0.5625, 1.25, 1.5));
		// Clearing drops any action the BossMob constructor added, so exactly one touch action
		// remains.
		getActions().clear();
		getActions().add(new Action("touch", getBounds()));
	}
	
	public WitchBossMob(String name, WitchBossMob mob) {
		super(name, mob);
		setTravelDirection(mob.getTravelDirection());
	}

	@Override
	public double getMaxHearts() {
		return 12.0;
	}

	public Vec2D getTravelDirection() {
		return travelDirection;
	}

	public void setTravelDirection(Vec2D travelDireciton) {
		this.travelDirection = travelDireciton;
		changed();
	}
	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic prev) {
		return factory.makeWitchBoss(prev);
	}
	
	protected int getSpriteRow() {
		// STATE_FIGHTING_INITIAL, STATE_FIGHTING_BROOMSTICK and any unknown state all fall to row
		// 2.
		switch (getState()) {
		case STATE_SLEEP: return 0;
		case STATE_WAKING: return 1;
		case STATE_FIGHTING_EYE: return 3;
		default: return 2;
		}
	}
	
	protected ITweakable.AnimKind getAnimKind() {
		// Sleep and any unlisted state loop. Waking plays forwards once. The three fighting states
		// show a still frame.
		switch (getState()) {
		case STATE_WAKING: 
			return ITweakable.AnimKind.FORWARDS;
		case STATE_FIGHTING_INITIAL:
		case STATE_FIGHTING_BROOMSTICK:
		case STATE_FIGHTING_EYE: 
			return ITweakable.AnimKind.NONE;
		default:
			return ITweakable.AnimKind.LOOP;
		}
	}

	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		return factory.makeSprite("witch-boss", getSpriteRow(), 
				SpriteTweaks.animationKind(getAnimKind()));
	}

	@Override
	public boolean hasSoul() {
		return true;
	}
}
