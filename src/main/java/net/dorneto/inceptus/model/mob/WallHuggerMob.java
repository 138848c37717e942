/*
 * A slow hostile mob with speed 0.125, drawn from the "wallhugger" sheet. The sprite is tinted
 * with one of two fixed color pairs, chosen by the bloody flag. It is left out of the evil count
 * and has no soul. The copy constructor carries the bloody flag over.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.SpriteTweaks;

public class WallHuggerMob extends Mob {

	private static final long serialVersionUID = 1L;

	/**
	 * False until setBloody is called. The setter does not call changed(), unlike setters
	 * elsewhere that affect the sprite.
	 */
	protected boolean bloody;
		
	/**
	 * The touch action is built from the bounds set here.
	 */
	public WallHuggerMob(String name) {
		super(name);
		setAlignment(Alignment.EVIL);
		setBaseSpeed(0.125);
		setDirectionFacing(Direction.O);
		
		// Spans -5/16 to +5/16 on each axis, so the touch box is 0.625 units wide.
		Rect2D bounds = new Rect2D(-5.0/16.0,-5.0/16.0,10.0/16.0,10.0/16.0);
		setBounds(bounds);
		addAction(new Action("touch", getBounds()));
	}

	public WallHuggerMob(String name, WallHuggerMob mob) {
		super(name, mob);
		setBloody(mob.isBloody());
	}	

	@Override
	public double getMaxHearts() {
		return 0.5;
	}
	
	public boolean isBloody() {
		return bloody;
	}

	public void setBloody(boolean bloody) {
		this.bloody = bloody;
	}

	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic prev) {
		return factory.makeWallHugger(prev);
	}
	public IPindxed getColors() {
		// An unbloodied mob gets (0x135, 0x444); a bloody one gets (0x200, 0x500).
		if (!isBloody()) {
			return new Pindxed(0x135, 0x444);
		}
		else {
			return new Pindxed(0x200, 0x500);
		}
	}

	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		ISprite sprite = factory.makeSprite("wallhugger", 0, SpriteTweaks.colorize(getColors()));
		sprite.setAnimationSlowness(1);
		return sprite;
	}
	
	@Override
	public boolean countsTowardsEvilCount() {
		return false;
	}

	@Override
	public boolean hasSoul() {
		return false;
	}
	
}
