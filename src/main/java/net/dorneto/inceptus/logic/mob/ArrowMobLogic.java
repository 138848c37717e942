/*
 * Runs projectile mobs, one tick at a time, until they hit something, are blocked or leave the
 * scene. Each tick it records where the arrow started, turns an evil flame arrow neutral once it
 * has moved far enough, and then tests every scene mob for a hit on its weak spot. A hit either
 * reflects the arrow off a facing shield or applies the arrow's potion and ends the arrow. An
 * arrow that hits nothing moves one step. How an arrow dies depends on its kind: coins become
 * pickups, missiles become explosions and potions shatter into particles with a sound, while flame
 * arrows linger longer and keep their actions.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.algorithms.Collision2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.ArrowMob;
import net.dorneto.inceptus.model.mob.ExplosionMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ParticleEffectMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.PotionPuddleMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;

public class ArrowMobLogic extends DirectionalMobLogic {

    public ArrowMobLogic() {
    }
    
    @Override protected boolean isFlammable() {
        return true;
    }
    
    @Override protected boolean hasStunState(Mob m) {
        return false;
    }

    /**
     * True when the target is already taking damage, when the arrow is neutral, or when the target
     * holds a "shield" action and faces against the arrow's flight. In tick this is the second
     * filter after the alignment test, and a false result lets the arrow pass through the mob
     * untouched.
     */
    private boolean mobAbsorbsArrow(Mob m, Mob arrow) {
        //TODO document this better
        return m.takingDamage() ||
               arrow.getAlignment() == Mob.Alignment.NEUTRAL ||
               (m.getActions().get("shield") != null &&
                m.getDirectionFacing().opposite() == arrow.getDirectionFacing());
    }
    
    @Override protected boolean checkDamageTeam(Mob target,
            Mob.Alignment sourceAlign) {
        // A dying flame arrow can be hit only by GOOD-aligned sources; every other case uses the
        // base team rule.
        ArrowMob arrow = (ArrowMob) target;
        // state -1: dying
        if (arrow.getKind() == ArrowMob.Kind.FLAME &&
            arrow.getState() == -1)
        {
            return sourceAlign == Mob.Alignment.GOOD;
        } else {
            return super.checkDamageTeam(target, sourceAlign);
        }
    }
    
    @Override
    public boolean canTakeDamage(Mob keepInRegistry, Scene scene, IWorld game) {
        // Flame and penetrating arrows never take damage, whatever the base rule allows.
        ArrowMob arrow = (ArrowMob) keepInRegistry;
        return super.canTakeDamage(keepInRegistry, scene, game) &&
            arrow.getKind() != ArrowMob.Kind.FLAME &&
            !arrow.isPenetrating();
    }
    
    @Override
    public void tick(Mob keepInRegistry, Scene scene, IWorld game) {
        ArrowMob arrow = (ArrowMob) keepInRegistry;
        tickCommon(arrow, scene, game);
        
        // Stored on the first tick so the flame distance check below has a fixed reference point;
        // nothing here resets it afterwards.
        if (arrow.getStartPos() == null) {
            arrow.setStartPos(arrow.getPosition());
        }
        // For example, an evil flame fired from (3,3) and now at (4.5,3) is 1.5 away, which is
        // more than 1.0, so it becomes neutral. From then on it can be absorbed by any non-neutral
        // mob.
        if (arrow.getKind() == ArrowMob.Kind.FLAME &&
            arrow.getAlignment() == Mob.Alignment.EVIL &&
            arrow.getPosition().distanceTo(arrow.getStartPos()) > FLAME_NONDAMAGING_DIST)
        {
            arrow.setAlignment(Mob.Alignment.NEUTRAL);
        }
        
        // only move arrow if mobs haven't absorbed it
        if (arrow.getState() == 0) {
            for (Mob hit : scene.getMobs()) {
                Mob.Alignment targetAlignment = hit.getAlignment();
                Mob.Alignment self = arrow.getAlignment();
                // Absorption needs the alignments to oppose each other in either direction, or a
                // neutral arrow meeting a non-neutral mob, so a neutral arrow never stops on a
                // neutral mob.
                boolean absorb = targetAlignment.opposes(self) ||
                    self.opposes(targetAlignment) ||
                    self == Mob.Alignment.NEUTRAL && hit.getAlignment() != Mob.Alignment.NEUTRAL;
                // An arrow never hits the mob recorded as its creator. Reflection replaces the
                // creator, so the reflecting mob is skipped as the arrow flies back.
                if (hit.id.equals(arrow.getCreatorId()))
                    absorb = false;
                // Both shapes are moved into scene coordinates before testing, and a null result
                // from collide means they do not overlap.
                if (!absorb || !mobAbsorbsArrow(hit, arrow) ||
                    Collision2D.collide(
                        CollidableUtil.translate(getWeakSpot(hit), hit.getPosition()),
                        CollidableUtil.translate(arrow.getBounds(), arrow.getPosition())) == null)
                {
                    continue;
                }
                
                Action shield = hit.getActions().get("shield");
                for (Action action : arrow.getActions()) {
                    // Each of the arrow's actions is checked, and a reflection needs a shield that
                    // reflects that action and points against the arrow's facing.
                    if (shield != null && shield.reflectsAction(action) &&
                        shield.getDirection().opposite() == arrow.getDirectionFacing())
                    {
                        // reflect arrow
                        if (arrow.getAlignment() != Mob.Alignment.NEUTRAL) {
                            // NOTE: neutral arrows can hit whoever they want
                            arrow.setAlignment(hit.getAlignment());
                        }
                        arrow.setDirectionFacing(arrow.getDirectionFacing().opposite());
                        arrow.setCreatorId(hit.id);
                        // Returning here skips the movement step, so a reflected arrow only starts
                        // moving back on the next tick.
                        return;
                    } else {
                        // if arrow has an attached potion, apply it
                        if (arrow.getPotion() != null) {
                            TunicPotion potion = arrow.getPotion();
                            ActiveEffect effect = new ActiveEffect(potion.getEffect(),
                                true, potion.getDescription().color.pindx);
                            // The effect is added to the target's list before it is applied to the
                            // target.
                            hit.getEffects().add(effect);
                            effect.apply(game, scene, hit);
                        }
                        
                        // A penetrating arrow does not die here and goes on checking the remaining
                        // mobs.
                        if (!arrow.isPenetrating()) {
                            setStateDying(arrow, scene, game);
                            return;
                        }
                    }
                }
            }
            
            // check if has gone off screen
            if (arrow.getX() < -2 || arrow.getX() > scene.getWidth() + 2 ||
                arrow.getY() < -2 || arrow.getY() > scene.getHeight() + 2)
            {
                setStateDying(arrow, scene, game);
            } else if (!step(arrow, scene, game, arrow.getDirectionFacing())) {
                setStateDying(arrow, scene, game);
                // Dump potion on ground
                if (arrow.getPotion() != null) {
                    PotionPuddleMob puddle = new PotionPuddleMob(scene.makeMobId(),
                        arrow.getPotion(), false, true);
                    puddle.setPosition(arrow.getPosition());
                    scene.addMob(puddle);
                }
            }
        }
    }
    
    @Override
    protected void setStateDying(Mob mob, Scene scene, IWorld game) {
        ArrowMob arrow = (ArrowMob) mob;
        // A coin arrow is removed at once and replaced by a pickup thrown back the way it came.
        // With a rightward facing, random 0.5 and speed 0.4, the sideways term 0.5*2-1 is 0, so
        // the velocity is (-1,0) times 0.2.
        if (arrow.getKind() == ArrowMob.Kind.COIN) {
            scene.removeMob(arrow.id);
            PickupMob m = new PickupMob(scene.makeMobId(),
                        ItemRegistry.generate("COIN"));
            m.setPosition(arrow.getPosition());
            m.setZ(0.75);
            m.setVelocity(arrow.getDirectionFacing().opposite().toVec2D()
                    .add(0, random(arrow) * 2.0 - 1.0).unit()
                    .multiply(arrow.getSpeed()).multiply(0.5));
            m.setZVelocity(m.getJumpVelocity() * 0.25);
            scene.addMob(m);
        } else if (arrow.getKind() == ArrowMob.Kind.MISSILE) {
            scene.removeMob(arrow.id);
            // A missile is swapped for an explosion built from the arrow itself.
            scene.addMob(new ExplosionMob(arrow));
        } else if (arrow.getKind() == ArrowMob.Kind.POTION) {
            scene.removeMob(arrow.id);
            // The particle mob's id is derived from the arrow's id with a "-break" suffix.
            Mob m = new ParticleEffectMob(scene.makeMobId(arrow.id + "-break"),
                    0);
            m.setPosition(arrow.getPosition());
            m.setZ(arrow.getZ());
            scene.addMob(m);
            game.playSound(SoundConfigRegistry.usageKey("/mobs/potionBreak"), scene.id);
        } else {
            // All other kinds go through the shared dying logic.
            super.setStateDying(arrow, scene, game);
        }
    }
    
    @Override public void handleStateDying(Mob m, Scene scene, IWorld game) {
        ArrowMob arrow = (ArrowMob) m;
        if (arrow.getKind() == ArrowMob.Kind.FLAME &&
            this.canTakeDamage(m, scene, game))
        {
            this.checkForDamage(m, scene, game);
        }
        super.handleStateDying(m, scene, game);
    }

    @Override
    protected void clearActionsOnDeath(Mob m) {
        // flaming arrows keep their actions while dying
        ArrowMob arrow = (ArrowMob) m;
        if (arrow.getKind() != ArrowMob.Kind.FLAME) {
            super.clearActionsOnDeath(m);
        }
    }
    
    @Override
    protected boolean affectedByGravity(Mob m) {
        return false;
    }
    @Override
    protected boolean canFall(Mob m) {
        return false;
    }
    
    @Override
    public void knockBack(Mob keepInRegistry, Scene scene, IWorld game, Vec2D direction, double amount, boolean stun) {
        ArrowMob arrow = (ArrowMob) keepInRegistry;
        if (arrow.getKind() == ArrowMob.Kind.FLAME &&
            arrow.getState() == -1)
        {
            game.killMob(arrow);
        }
    }

    /**
     * Sword swings and thrusts hurt an arrow only when their damage is above 1.0, so a 1.0 hit is
     * resisted and a 1.5 hit is not.
     */
    private static final Set<String> SEMIRESIST_SET = new HashSet<String>(Arrays.asList(new String[] {
        "sword_swing", "sword_thrust",
    }));
    /**
     * Actions in this set never count as a weakness.
     */
    private static final Set<String> RESIST_SET = new HashSet<String>(Arrays.asList(new String[] {
        "arrow_touch", "boxing_punch", "fire", "phoenix_fire",
        "silver_arrow_touch", "swing_fire", "explosion",
    }));
    
    @Override protected boolean weakTo(Mob m, Action action) {
        return super.weakTo(m, action) &&
            (!SEMIRESIST_SET.contains(action.id()) || action.getDamage() > 1.0) &&
            !RESIST_SET.contains(action.id());
    }
    
    @Override
    protected String getDeathSound(Mob mob) {
        ArrowMob arrow = (ArrowMob) mob;
        ArrowMob.Kind kind = arrow.getKind();
        // Flame arrows and snowballs die without a sound, because the getter returns null.
        if (kind == ArrowMob.Kind.FLAME || kind == ArrowMob.Kind.SNOWBALL) {
            return null;
        } else {
            return SoundConfigRegistry.usageKey("/mobs/arrowSmash");
        }
    }
    
    @Override protected boolean allowPathCorrect() {
        return false;
    }
    
    @Override
    public int getDeathDuration(Mob m) {
        ArrowMob arrow = (ArrowMob) m;
        if (arrow.getKind() == ArrowMob.Kind.FLAME) {
            return FLAME_DEATH_DURATION;
        } else {
            return DEATH_DURATION;
        }
    }
    
    public boolean blockCanBeBroken(ArrowMob arrow, Block block) {
        if (arrow.getAlignment() == Mob.Alignment.EVIL) {
            // evil arrows can't break blocks
            return false;
        }
        // An arrow can break a block when any one of its action ids is in that block's breaking
        // set.
        Set<String> breaking = block.getProperties().breakingActions();
        for (Action action : arrow.getActions()) {
            if (breaking.contains(action.id()))
                return true;
        }
        return false;
    }

    @Override
    protected boolean walkable(IWorld game, Scene scene, Mob keepInRegistry, double x, double y) {
        ArrowMob arrow = (ArrowMob)keepInRegistry;
        // The position is cut to whole tiles, so (2.7,3.1) tests block (2,3). A breakable block
        // counts as walkable, which lets step continue into it.
        return super.walkable(game, scene, keepInRegistry, x, y) ||
            blockCanBeBroken(arrow, scene.getBlockBounded((int) x, (int) y));
    }
    @Override
    protected boolean testStepOffScene(Mob keepInRegistry, Scene scene,
            IWorld game, double nx, double ny)
    {
        return false;
    }

    public static final int DEATH_DURATION = 250;
    /**
     * A flame arrow stays in its dying state four times as long as other arrows (1000 against
     * 250).
     */
    public static final int FLAME_DEATH_DURATION = 1000;
    public static final double FLAME_NONDAMAGING_DIST = 1.0;

}
