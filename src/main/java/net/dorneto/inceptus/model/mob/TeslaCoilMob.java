/*
 * A neutral, immobile mob that is drawn and tinted according to the sign of its charge, with an
 * optional lightning bolt. The constructor sets base speed to zero and adds a "shock" action over
 * its square bounds. The copy constructor carries the lightning target over. createSpriteImpl
 * always adds the coil sprite. When a target is set, it also adds a lightning sprite that runs
 * from the coil to that target. setLightningTarget calls changed() on every write, including the
 * null written during construction.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.SpriteTweaks;

public class TeslaCoilMob extends Mob {

	private static final long serialVersionUID = 1L;

	private Vec2D lightningTarget;

	public TeslaCoilMob(String name, int charge) {
		super(name);
		setAlignment(Alignment.NEUTRAL);
		setBaseSpeed(0);
		setDirectionFacing(Direction.O);
		setCharge(charge);
		// Starts with no target, so only the coil sprite is built until a target is assigned.
		setLightningTarget(null);
		
		// The box runs from -0.5625 to +0.5625 on each axis around the mob's position, 1.125 units
		// wide.
		Rect2D bounds = new Rect2D(-0.5625, -0.5625, 1.125, 1.125);
		setBounds(bounds);
		addAction(new Action("shock", getBounds()));
	}

	public TeslaCoilMob(String name, TeslaCoilMob mob) {
		super(name, mob);
		setLightningTarget(mob.getLightningTarget());
	}
	
	@Override
	public double getMaxHearts() {
		return 0.5;
	}
	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic prev) {
		return factory.makeTeslaCoil(prev);
	}
	protected IPindxed getColors() {
		// The first value is fixed, and the charge sign picks the second: negative gives 0x45,
		// positive gives 0x500, and zero gives 0x444.
		return new Pindxed(0x222, getCharge() < 0 ? 0x45 
				: (getCharge() > 0 ? 0x500 : 0x444));
	}
	
	protected int getLightningColor() {
		// Uses the same three-way split on the charge sign as getColors, so the bolt's tint
		// follows the coil's.
		return getCharge() < 0 ? 0x355 
				: (getCharge() > 0 ? 0x511 : 0x555);
	}

	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		ISpriteListMaker listMaker = factory.makeSpriteList();
		
		ISprite coil = factory.makeSprite("tesla-coil", 0, SpriteTweaks.colorize(getColors()));
		coil.setAnimationSlowness(1);
		listMaker.addSprite(coil);
		
		if (getLightningTarget() != null) {
			// The bolt starts at the coil's local origin and ends at the target minus the
			// position. A coil at (2,1) with a target at (5,3) draws toward the offset (3,2).
			ISprite lightning = factory.makeLightning(0, 0, 
					getLightningTarget().subtract(getPosition()));
			lightning.addTweak(SpriteTweaks.colorize(0, getLightningColor()));
			listMaker.addSprite(lightning);
		}
		
		return listMaker.make();
	}

	@Override
	public boolean countsTowardsEvilCount() {
		return false;
	}

	public Vec2D getLightningTarget() {
		return lightningTarget;
	}

	public void setLightningTarget(Vec2D lightningTarget) {
		this.lightningTarget = lightningTarget;
		changed();
	}

	@Override
	public boolean hasSoul() {
		return false;
	}
}
