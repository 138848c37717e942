/*
 * A mob that stands in for a liftable item while it is in flight after being thrown, and its
 * sprite is the item's own sprite. The constructor gives it base speed 0.3 in the facing
 * direction, an upward z velocity of 0.15, and the tall flag. Only a LiftableBlock or a Mob
 * payload gets a 1×1 damage box, GOOD alignment and a "thrown_touch" action. Any other payload
 * stays NEUTRAL with no action. setLiftable calls changed(). The vectorDirection and placeBlock
 * setters do not.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.ILiftable;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class ThrownLiftableMob extends Mob {

	private static final long serialVersionUID = 1L;

	protected ILiftable liftable;
	protected Vec2D vectorDirection;
	protected boolean placeBlock;
	
	public ThrownLiftableMob(String name, ILiftable liftable,
			Direction directionFacing) {
		super(name);
		setLiftable(liftable);
		setAlignment(Alignment.NEUTRAL);
		setDirectionFacing(directionFacing);
		setBaseSpeed(0.3);
		setZVelocity(0.15);
		
		setTall(true);
		// When this branch runs, GOOD replaces the NEUTRAL set just above. The touch action reuses
		// the damage box, which covers -0.5 to +0.5 on each axis.
		if (liftable instanceof LiftableBlock || liftable instanceof Mob) {
			setDamageBounds(new Rect2D(-0.5, -0.5, 1.0, 1.0));
			setAlignment(Alignment.GOOD);
			addAction(new Action("thrown_touch", getDamageBounds()));
		}
	}

	public ThrownLiftableMob(String name, ThrownLiftableMob mob) {
		super(name, mob);
		setLiftable(mob.getLiftable());
		// The copy holds the same Vec2D reference as the source; no new vector is made.
		setVectorDirection(mob.getVectorDirection());
		setPlaceBlock(mob.isPlaceBlock());
	}

	@Override
	public boolean hasSoul() {
		return false;
	}

	public boolean isPlaceBlock() { return placeBlock; }
	public void setPlaceBlock(boolean placeBlock) { this.placeBlock = placeBlock; }
	
	public Vec2D getVectorDirection() {
		return vectorDirection;
	}
	
	public void setVectorDirection(Vec2D vectorDirection) {
		this.vectorDirection = vectorDirection;
	}
	
	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic prev) {
		return factory.makeThrownLiftable(prev);
	}
	
	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		// Needs a non-null liftable, because the sprite comes entirely from the payload.
		return liftable.createSprite(factory);
	}

	public ILiftable getLiftable() {
		return liftable;
	}

	public void setLiftable(ILiftable liftable) {
		this.liftable = liftable;
		changed();
	}
}
