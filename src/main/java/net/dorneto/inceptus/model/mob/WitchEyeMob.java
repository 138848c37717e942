/*
 * A fast hostile mob with speed 0.5 that sits at height 0.5, has 1 heart and a 0.5-unit square
 * touch box. It uses a single row of the "witch-eye" sheet. setDirection calls changed(), but
 * writing the public direction field directly does not. The STATE_ATTACK and STATE_RETURN
 * constants are not read in this class.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class WitchEyeMob extends Mob {
	private static final long serialVersionUID = 1L;
	
	public static final int STATE_ATTACK = 0;
	public static final int STATE_RETURN = 1;
	
	public Vec2D direction;
	
	public WitchEyeMob(String name) {
		super(name);
		setAlignment(Alignment.EVIL);
		setBaseSpeed(0.5);
		setZ(0.5);
		
		Rect2D bounds = new Rect2D(-0.25, -0.25, 0.5, 0.5);
		setBounds(bounds);
		addAction(new Action("touch", getBounds()));
	}

	public WitchEyeMob(String name, WitchEyeMob mob) {
		super(name, mob);
		// The copy shares the source's Vec2D reference and skips changed().
		direction = mob.direction;
	}
	
	@Override
	public double getMaxHearts() {
		return 1.0;
	}

	public Vec2D getDirection() {
		return direction;
	}

	public void setDirection(Vec2D direction) {
		this.direction = direction;
		changed();
	}

	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic prev) {
		return factory.makeWitchEye(prev);
	}

	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		// Row 0 with no tweaks, so the sprite is the same in every state.
		return factory.makeSprite("witch-eye", 0);
	}

	@Override
	public boolean hasSoul() {
		return false;
	}

}
