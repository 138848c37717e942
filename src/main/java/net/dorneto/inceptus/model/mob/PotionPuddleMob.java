/*
 * Models a puddle left by a thrown potion: a stationary, neutral mob holding the potion, a
 * small/large size and a randomly chosen sprite variant. The logic factory supplies its behaviour,
 * and createSpriteImpl draws it from the potion's colours and the current normal or evaporating
 * state.
 */
package net.dorneto.inceptus.model.mob;

import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.logic.mob.effect.BloodEffect;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class PotionPuddleMob extends Mob {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_EVAPORATING = 1;
	
	private TunicPotion potion;
	private boolean small;
	private boolean describeEffect;
	private int puddleIndex;
	
	public PotionPuddleMob(String name, TunicPotion potion, boolean small,
			boolean describeEffect) {
		super(name);
		setAlignment(Alignment.NEUTRAL);
		setDirectionFacing(Direction.O);
		setBaseSpeed(0.0);
		setState(-102);
		this.potion = potion;
		this.small = small;
		this.describeEffect = describeEffect;
		// Picks one of four sprite rows (0 to 3) so neighbouring puddles can look different.
		puddleIndex = new Random().nextInt(4);
		double scale = small ? 0.5 : 1.0;
		// Bounds are about 1.33 by 1.0 tiles around the position; small puddles pass 0.5 to scale.
		setBounds(new Rect2D(-0.66666666666666666, -0.41666666666666667,
					1.33333333333333333, 1.0).
				scale(scale));
	}
	
	public TunicPotion getPotion() {
		return potion;
	}
	
	public boolean isSmall() {
		return small;
	}
	
	public boolean isDescribeEffect() {
		return describeEffect;
	}
	
	@Override
	public boolean hasSoul() {
		return false;
	}
	
	@Override
	public boolean countsTowardsEvilCount() {
		return false;
	}
	
	@Override
	public int getRenderOrder() {
		// One less than the inherited render order.
		return super.getRenderOrder()-1;
	}
	
	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic logic) {
		return factory.makePotionPuddle(logic);
	}
	
	private boolean isMultiply() {
		// Blood puddles use the multiply blend until they start evaporating; every other case is
		// drawn transparent.
		return potion.getEffect() == BloodEffect.instance() &&
				getState() != STATE_EVAPORATING;
	}

	@Override
	public ISprite createSpriteImpl(ISpriteFactory factory) {
		ITweakable.AnimKind anim = ITweakable.AnimKind.NONE;
		String spriteName = small ? "small-potion" : "potion-splash";
		ISpriteTweak tweak = SpriteTweaks.colorize(potion.getPotionColors());
		if (isMultiply())
			tweak = tweak.add(SpriteTweaks.multiply());
		else 
			tweak = tweak.add(SpriteTweaks.transparent());
		
		// While evaporating, small puddles play their animation forwards once and large ones blink
		// instead.
		if (getState() == STATE_EVAPORATING) {
			if (isSmall()) {
				anim = ITweakable.AnimKind.FORWARDS;
			} else {
				tweak = tweak.add(SpriteTweaks.blink());
			}
		}
		
		tweak = tweak.add(SpriteTweaks.animationKind(anim)).
				add(SpriteTweaks.animationSlowness(4));
		
		return factory.makeSprite(spriteName, puddleIndex, tweak);
	}
}
