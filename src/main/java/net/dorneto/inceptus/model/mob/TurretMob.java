/*
 * A hostile turret whose state controls its touch action, sprite row and animation. It defaults to
 * the "snowman" sheet, a SNOWBALL projectile and the "fireball" sound, and its setters can replace
 * each of these. Every setState call rebuilds the actions. The hiding state removes the touch
 * action, and any other state restores it. States other than the three constants get row 0 and no
 * animation.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class TurretMob extends Mob {

	private static final long serialVersionUID = 1L;

	public static final int STATE_FIRING = 1;
	public static final int STATE_HIDING = 2;
	public static final int STATE_SHOWING = 3;
	
	private String sheet;
	private ArrowMob.Kind projectile;
	private String firingSound;
	
	/**
	 * Being transient, this flag reads false again after deserialization, whatever it held when
	 * saved.
	 */
	private transient boolean projectileFired;
	
	public TurretMob(String name) {
		super(name);
		sheet = "snowman";
		projectile = ArrowMob.Kind.SNOWBALL;
		firingSound = "fireball";
		setAlignment(Alignment.EVIL);
		setAnimated(true);
		
		Rect2D bounds = new Rect2D(-5.0/16.0,-5.0/16.0,10.0/16.0,10.0/16.0);
		setBounds(bounds);
		
		// Must come after setBounds, because the touch action is built from getBounds().
		resetActions();
	}

	public void setSheet(String sheet) {
		this.sheet = sheet;
	}
	public void setProjectile(ArrowMob.Kind projectile) {
		this.projectile = projectile;
	}
	public ArrowMob.Kind getProjectile() {
		return projectile;
	}
	public void setFiringSound(String firingSound) {
		this.firingSound = firingSound;
	}

	public String getFiringSound() {
		return firingSound;
	}

	public boolean isProjectileFired() {
		return projectileFired;
	}
	
	public void setProjectileFired(boolean projectileFired) {
		this.projectileFired = projectileFired;
	}

	@Override
	public boolean countsTowardsEvilCount() {
		return false;
	}

	@Override
	public double getMaxHearts() {
		return 0.5;
	}

	public void resetActions() {
		// Clearing first keeps repeated calls from stacking duplicate touch actions, and it also
		// drops any action added elsewhere.
		getActions().clear();
		if (getState() != STATE_HIDING) {
			addAction(new Action("touch", getBounds()));
		}
	}
	
	@Override
	public void setState(int state) {
		super.setState(state);
		// The new state is stored before the rebuild, so resetActions sees it. Switching to
		// STATE_HIDING removes the touch action.
		resetActions();
	}
	
	protected ISpriteTweak getTweaks() {
		// Each of the three named states plays forwards once. Any other value, such as 0, gets no
		// animation.
		if (getState() == STATE_HIDING
				|| getState() == STATE_FIRING
				|| getState() == STATE_SHOWING) {
			return SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS);
		}
		return SpriteTweaks.animationKind(ITweakable.AnimKind.NONE);
	}

	protected int getSpriteRow() {
		// STATE_FIRING and any unlisted state share row 0.
		if (getState() == STATE_HIDING) return 1;
		else if (getState() == STATE_SHOWING) return 2;
		else return 0;
	}

	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		return factory.makeSprite(sheet, getSpriteRow(), getTweaks());
	}

	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic prev) {
		return factory.makeTurret(prev);
	}

}
