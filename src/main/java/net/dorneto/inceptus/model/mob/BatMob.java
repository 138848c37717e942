/*
 * Defines a half-heart evil bat that starts perched, motionless at height 0.2, with a touch action
 * covering its bounds. The factory's bat logic moves it through the STATE values, and source and
 * dest hold the points it uses. The sprite frame and animation speed depend on the current state.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;

public class BatMob extends Mob {
	private static final long serialVersionUID = 1L;
	
	public static final int
		STATE_PERCHED = 0,
		STATE_WARNING = 1,
		STATE_ATTACKING = 2,
		STATE_RETURNING = 3;

	/**
	 * Transient, so source and dest are null after deserialization; the copy constructor does
	 * carry them over.
	 */
	private transient Vec2D source;
	private transient Vec2D dest;
	
	public BatMob(String id) {
		super(id);
		setAlignment(Alignment.EVIL);
		setBaseSpeed(0);
		setState(STATE_PERCHED);
		setZ(getPreferredZ());
		setCharge(1);
		// The touch shape is whatever bounds the mob has at construction.
		Action a = new Action("touch", getBounds());
		addAction(a);
	}
	
	public BatMob(String id, BatMob mob) {
		super(id, mob);
		this.setDest(mob.getDest());
		this.setSource(mob.getSource());
	}
	
	public double getPreferredZ() {
		return 0.2;
	}
	
	@Override
	public double getMaxHearts() {
		return 0.5;
	}
	
	@Override
	public IMobLogic getLogic(IMobLogicFactory logic, IMobLogic inner) {
		return logic.makeBat(inner);
	}
	
	private int getSpriteIndex() {
		if (getState() == STATE_PERCHED)
			return 1;
		return 0;
	}
	
	/**
	 * Subclasses can return another sheet name while keeping the same frame and speed rules.
	 */
	protected String sheetName() {
		return "bat";
	}
	
	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		// Warning and attacking animate at slowness 2 instead of 3; frame index 1 is used only
		// while perched.
		boolean warning = (getState() == STATE_WARNING || getState() == STATE_ATTACKING);
		ISprite root = factory.makeSprite(sheetName(), getSpriteIndex());
		root.addTweak(SpriteTweaks.animationSlowness(warning ? 2:3));
		return root;
	}

	public Vec2D getSource() {
		return source;
	}

	public Vec2D getDest() {
		return dest;
	}

	public void setSource(Vec2D source) {
		this.source = source;
	}

	public void setDest(Vec2D dest) {
		this.dest = dest;
	}

}
