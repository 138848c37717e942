/*
 * A boss that changes form between a small NORMAL chicken and a large EGG or FETUS, and each form
 * picks its own sprite sheet, bounds, animation slowness and damage flash rule. The state
 * constants name its phases. getSpriteRow, getAnimKind and getAnimSlowness read form, state and
 * hearts together to choose what createSpriteImpl draws. The setters for form, flight vector and
 * minion count call changed(), and switching to EGG also turns the boss to face south.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class ChickenBossMob extends BossMob {

    private static final long serialVersionUID = 1L;

    public enum Form { NORMAL, EGG, FETUS }
    
    public static final int STATE_INITIAL = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_SITTING = 2;
    public static final int STATE_ATTACKING = 3;
    public static final int STATE_BUILDING_EGG = 4;
    public static final int STATE_INCUBATING = 5;
    public static final int STATE_HATCHING = 6;
    public static final int STATE_SUMMONING1 = 7;
    public static final int STATE_SUMMONING2 = 8;

    /**
     * Shorter flash window, used only in EGG form in place of the inherited rule.
     */
    public static final int EGG_DAMAGE_EFFECT_PERIOD = 500;

    protected Form form;
    protected Vec2D flightVector;
    protected int minions;

    public ChickenBossMob(String id) {
        super(id);
        setCharge(1);
        setJumpVelocity(0.7);
        setBaseSpeed(0.0625);
        setDirectionFacing(Direction.S);
        setForm(Form.NORMAL);
        setJumpVelocity(0.1);
        // Removes the touch action that BossMob's constructor added, so this boss starts with no
        // actions.
        getActions().clear();
    }

    public ChickenBossMob(String id, ChickenBossMob mob) {
        super(id, mob);
        setForm(mob.getForm());
        setFlightVector(mob.getFlightVector());
    }

    @Override
    public double getMaxHearts() {
        return 11;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
        if (form == Form.EGG) {
            setDirectionFacing(Direction.S);
        }
        changed();
    }

    public Vec2D getFlightVector() {
        return flightVector;
    }

    public void setFlightVector(Vec2D flightVector) {
        this.flightVector = flightVector;
        changed();
    }

    @Override
    public Rect2D makeBoundRect() {
        // form is still null when BossMob's constructor calls this method, so null must take the
        // small 0.625 box. EGG and FETUS get a 1.25 box, twice as wide.
        if (form == Form.NORMAL || form == null) {
            return new Rect2D(-0.3125,-0.1875,0.625,0.625);
        } else {
            return new Rect2D(-0.625,-0.375,1.25,1.25);
        }
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
        return factory.makeChickenBoss(inner);
    }

    /**
     * The NORMAL form always uses row 0. On the big sheet, building an egg maps to 0, incubating
     * to 1 through 3 by hearts, hatching to 4, and every other state to 5.
     */
    protected int getSpriteRow() {
        if (form == Form.NORMAL) {
            return 0;
        } else {
            switch (getState()) {
                case STATE_BUILDING_EGG:
                    return 0;
                case STATE_INCUBATING:
                    // Out of 11 max hearts, 7 hearts gives row 1, 5.5 gives row 2 and 3 gives row
                    // 3, so the incubating art changes as hearts drop.
                    if (getHearts() >= 6) {
                        return 1;
                    } else if (getHearts() >= 5) {
                        return 2;
                    } else {
                        return 3;
                    }
                case STATE_HATCHING:
                    return 4;
                case STATE_SUMMONING1:
                case STATE_SUMMONING2:
                default:
                    return 5;
            }
        }
    }

    /**
     * Building the egg plays once forwards, and every other state loops.
     */
    public ITweakable.AnimKind getAnimKind() {
        switch (getState()) {
            case STATE_BUILDING_EGG:
                return ITweakable.AnimKind.FORWARDS;
            default:
                return ITweakable.AnimKind.LOOP;
        }
    }

    /**
     * NORMAL is checked first, so it stays at 3 even in the hatching state. Otherwise hatching
     * gives 0, then FETUS gives 3 and the remaining forms 4.
     */
    public int getAnimSlowness() {
        if (form == Form.NORMAL) {
            return 3;
        } else if (getState() == STATE_HATCHING) {
            return 0;
        } else if (form == Form.FETUS) {
            return 3;
        } else {
            return 4;
        }
    }

    @Override
    public boolean takingDamage() {
        // An egg flashes only while fewer than 500 units have passed since the last hit; other
        // forms defer to the inherited rule.
        if (form == Form.EGG) {
            return (timeSinceLastDamage() < EGG_DAMAGE_EFFECT_PERIOD);
        } else {
            return super.takingDamage();
        }
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory fact) {
        // NORMAL uses the chicken-boss sheet and any other form uses chicken-boss-big. Both get
        // the same slowness and animation kind tweaks.
        if (form == Form.NORMAL) {
            return fact.makeSprite("chicken-boss",getSpriteRow(),
                    SpriteTweaks
                        .animationSlowness(getAnimSlowness())
                        .add(SpriteTweaks.animationKind(getAnimKind()))
                    );
        } else {
            return fact.makeSprite("chicken-boss-big",getSpriteRow(),
                    SpriteTweaks
                        .animationSlowness(getAnimSlowness())
                        .add(SpriteTweaks.animationKind(getAnimKind()))
                    );
        }
    }

    public int getMinions() {
        return minions;
    }

    public void setMinions(int minions) {
        this.minions = minions;
        changed();
    }
}
