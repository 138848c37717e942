/*
 * Drives the chicken boss through numbered states and three forms, chosen by its remaining hearts.
 * The first tick makes it sit. It then alternates between sitting and diagonal walking, and as a
 * fetus it charges at nearby enemies. Each hit taken while it is in normal form rings the scene
 * with minions and starts the two summoning halves, 7 and 8. These lead either back to walking or,
 * at 4 to 6 hearts, into building an egg. The egg waits in state 5 until damage drops it below 4
 * hearts, then hatches into an attacking fetus. normalizeActions must run after each form or state
 * change because speed and touch damage depend on both.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.effect.SlowEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Actions;
import net.dorneto.inceptus.model.mob.ChickenBossMob;
import net.dorneto.inceptus.model.mob.ChickenBossMob.Form;
import net.dorneto.inceptus.model.mob.ChickenMinionMob;
import net.dorneto.inceptus.model.mob.ExplosionMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;

public class ChickenBossMobLogic extends MobLogic {

    public static final int DEATH_DURATION = 1000;

    /**
     * Each duration is compared strictly with the time spent in the current state.
     */
    public static final int SIT_DURATION = 700;
    public static final int WALK_DURATION = 700;
    public static final int FETUS_WALK_DURATION = WALK_DURATION * 2;
    public static final int SUMMON_DURATION = 800;
    public static final int EGG_BUILD_DURATION = 2000;
    public static final int HATCH_DURATION = 2000;

    /**
     * Hearts pick the form: at 7 or more the boss walks as normal, below 7 it walks as a fetus,
     * and from 4 to 6 after summoning it builds an egg, which hatches once it falls below 4.
     */
    public static final int HEARTS_MAX = 11;
    public static final int HEARTS_NORMAL = 7;
    public static final int HEARTS_EGG = 4;
    public static final int HEARTS_FETUS = 0;

    @Override
    protected boolean isFlammable() {
        return true;
    }

    public void setStateSitting(ChickenBossMob mob, Scene scene, IWorld world) {
        mob.setState(2);
        normalizeActions(mob);
    }

    public void handleStateSitting(ChickenBossMob mob, Scene scene, IWorld world) {
        // The assert only runs when assertions are enabled; otherwise a sitting egg would simply
        // follow the same timer.
        assert mob.getForm() == Form.NORMAL || mob.getForm() == Form.FETUS;
        if (mob.getStateDuration() > SIT_DURATION) {
            if (mob.getForm() == Form.FETUS) {
                Enemy enemy = getNearestEnemy(scene, mob);
                // A fetus that is done sitting charges an enemy within 5 units; otherwise every
                // form goes back to walking.
                if (enemy != null && enemy.dist < 5) {
                    setStateAttacking(mob, scene, world);
                    return;
                }
            }
            setStateMoving(mob, scene, world);
        }
    }

    public void setStateMoving(ChickenBossMob mob, Scene scene, IWorld world) {
        // The form is chosen again from hearts on each walk, so a normal boss that has dropped
        // below 7 hearts turns into a fetus here.
        Form newForm = mob.getHearts() < HEARTS_NORMAL ? Form.FETUS : Form.NORMAL;
        if (mob.getForm() != newForm)
            mob.setForm(newForm);
        mob.setState(1);
        mob.setDirectionFacing(Direction.CARDINALS[(int)(Direction.CARDINALS.length * random(mob))]);
        // Clearing the flight vector makes handleStateMoving pick a new diagonal from the random
        // facing.
        mob.setFlightVector(null);
        normalizeActions(mob);
    }

    public void handleStateMoving(ChickenBossMob mob, Scene scene, IWorld world) {
        // The boss hops whenever it is grounded, so walking is a series of jumps.
        if (mob.isGrounded())
            setJumping(world, mob, 1);

        Vec2D moveDir = mob.getFlightVector();
        if (moveDir == null) {
            Direction lastDir = mob.getDirectionFacing();
            Direction nextDir;
            // The direction is the diagonal between the facing and a random neighbour; for
            // example, facing N with E as the neighbour gives (N + E) made unit length, a
            // 45-degree heading.
            if (random(mob) < 0.5)
                nextDir = lastDir.nextAnticlockwise();
            else
                nextDir = lastDir.nextClockwise();

            moveDir = lastDir.toVec2D().add(nextDir.toVec2D()).unit();
            // The heading is stored so that it stays fixed for the rest of this walk or attack.
            mob.setFlightVector(moveDir);
        }

        step(mob, scene, world, moveDir);

        // A fetus walks for 1400 before sitting, twice as long as the 700 of the other forms.
        if (mob.getForm() == Form.FETUS
                && mob.getStateDuration() > FETUS_WALK_DURATION)
        {
            setStateSitting(mob, scene, world);
        }
        else if (mob.getForm() != Form.FETUS && mob.getStateDuration() > WALK_DURATION)
            setStateSitting(mob, scene, world);
    }

    public void setStateSummoning1(ChickenBossMob mob, Scene scene, IWorld world) {
        mob.setState(7);
        world.playSound(SoundConfigRegistry.usageKey("/mobs/chickenBossSummonMinion"), scene.id);
        normalizeActions(mob);
    }

    public void setStateSummoning2(ChickenBossMob mob, Scene scene, IWorld world) {
        mob.setState(8);
        world.playSound(SoundConfigRegistry.usageKey("/mobs/chickenBossSummonMinion"), scene.id);
        normalizeActions(mob);
    }

    public void handleStateSummoning(ChickenBossMob mob, Scene scene, IWorld world) {
        // Each half lasts SUMMON_DURATION/2 = 400, so the two halves together take 800 and play
        // the sound twice.
        if (mob.getStateDuration() > SUMMON_DURATION/2) {
            if (mob.getState() == 7)
                setStateSummoning2(mob, scene, world);
            else {
                // Only a boss with 4 to 6 hearts builds an egg; with 7 or more, or fewer than 4,
                // it goes back to walking.
                if (mob.getHearts() < HEARTS_NORMAL
                        && mob.getHearts() >= HEARTS_EGG) {
                    setStateBuildingEgg(mob, scene, world);
                }
                else
                    setStateMoving(mob, scene, world);
            }
        }
    }

    public void setStateBuildingEgg(ChickenBossMob mob, Scene scene, IWorld world) {
        mob.setState(4);
        // The form changes before normalizeActions, so the egg loses the fetus touch action and
        // speed.
        mob.setForm(Form.EGG);
        normalizeActions(mob);
    }

    public void handleStateBuildingEgg(ChickenBossMob mob, Scene scene, IWorld world) {
        // After EGG_BUILD_DURATION the egg waits in state 5, which tick does not handle, until
        // takeDamage starts the hatching.
        if (mob.getStateDuration() > EGG_BUILD_DURATION)
            setStateIncubating(mob, scene, world);
    }

    public void setStateIncubating(ChickenBossMob mob, Scene scene, IWorld world) {
        mob.setState(5);
        normalizeActions(mob);
    }

    public void setStateHatching(ChickenBossMob mob, Scene scene, IWorld world) {
        // Unlike the other setters, this does not call normalizeActions; setStateAttacking does
        // that once the hatch ends.
        mob.setState(6);
    }

    public void handleStateHatching(ChickenBossMob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > HATCH_DURATION) {
            // The crack is an evil-aligned explosion at the boss's position, and its id is derived
            // from the boss's id.
            ExplosionMob crack = new ExplosionMob(mob.id+"-hatchsplosion");
            crack.setAlignment(Mob.Alignment.EVIL);
            crack.setPosition(mob.getPosition());
            scene.addMob(crack);
            // The form is set to fetus before setStateAttacking, so its normalizeActions call
            // gives the touch action and the attacking speed.
            mob.setForm(Form.FETUS);
            setStateAttacking(mob, scene, world);
        }
    }

    public void setStateAttacking(ChickenBossMob mob, Scene scene, IWorld world) {
        mob.setState(3);
        Enemy enemy = getNearestEnemy(scene, mob);
        // With no enemy the charge uses a random facing and a new diagonal, just like a walk.
        if (enemy == null) {
            mob.setDirectionFacing(Direction.CARDINALS[ (int)(Direction.CARDINALS.length * random(mob)) ]);
            mob.setFlightVector(null);
        }
        else {
            mob.setFlightVector(enemy.mob.getPosition().subtract(mob.getPosition()).unit());
            // A boss that is taking damage charges directly away from the enemy instead of toward
            // it.
            if (mob.takingDamage())
                mob.setFlightVector(mob.getFlightVector().multiply(-1));
            // The facing follows the charge direction, rounded to the nearest cardinal.
            mob.setDirectionFacing(mob.getFlightVector().nearestCardinalDirection());
        }
        normalizeActions(mob);
        world.playSound(SoundConfigRegistry.usageKey("/mobs/chickenBossAttack"), scene.id);
    }

    public void handleStateAttacking(ChickenBossMob mob, Scene scene, IWorld world) {
        // An attack reuses the walking logic with the preset flight vector, so it also ends in
        // sitting after the walk duration.
        handleStateMoving(mob, scene, world);
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        ChickenBossMob chickenBoss = (ChickenBossMob) mob;
        tickCommon(chickenBoss, scene, world);

        switch (chickenBoss.getState()) {
            // No break: state 0 sets sitting and then runs the sitting handler on the same tick;
            // states 5 and other unlisted values do nothing here.
            case 0:
                setStateSitting(chickenBoss, scene, world);
            case 2:
                handleStateSitting(chickenBoss, scene, world);
                break;
            case 1:
                handleStateMoving(chickenBoss, scene, world);
                break;
            case 7: case 8:
                handleStateSummoning(chickenBoss, scene, world);
                break;
            case 3:
                handleStateAttacking(chickenBoss, scene, world);
                break;
            case 4:
                handleStateBuildingEgg(chickenBoss, scene, world);
                break;
            case 6:
                handleStateHatching(chickenBoss, scene, world);
                break;
        }
    }

    public void normalizeActions(ChickenBossMob mob) {
        Actions actions = mob.getActions();
        // Actions and bounds are rebuilt from scratch on each call, so the result depends only on
        // the current form and state.
        actions.clear();
        mob.setBounds(mob.makeBoundRect());

        if (mob.getForm() == Form.FETUS) {
            // Only the fetus damages by touch; normal and egg forms have no actions.
            actions.add(new Action("touch", mob.getBounds()));
            // Fetus speeds are 0.375 while attacking and 0.1875 otherwise; the other forms get
            // 0.0625.
            if (mob.getState() == 3)
                mob.setBaseSpeed(0.75*0.5);
            else
                mob.setBaseSpeed(0.75*0.25);
        }
        else {
            mob.setBaseSpeed(0.25*0.25);
        }
    }

    @Override
    protected boolean canFall(Mob mob) {
        return false;
    }

    @Override
    protected void stun(Mob mob, Scene scene, IWorld world) {
        // An egg shrugs off stuns; the other forms stun as usual.
        if (((ChickenBossMob) mob).getForm() != Form.EGG)
            super.stun(mob, scene, world);
    }

    @Override
    public void takeDamage(Mob mob, double damage, String damageType,
                           Vec2D effectOrigin, Scene scene, IWorld world,
                           Mob attacker) {
        ChickenBossMob boss = (ChickenBossMob) mob;
        // Base damage handling runs first, so the checks below see the hearts after this hit.
        super.takeDamage(boss, damage, damageType, effectOrigin, scene, world, attacker);

        // Each hit that leaves a normal-form boss alive spawns one minion per column and one per
        // row; for example, a 16 by 12 scene gives 28 minions.
        if (boss.getHearts() > 0 && boss.getForm() == Form.NORMAL) {
            for (int x = 0; x < scene.getWidth(); ++x)
                createMinion(boss, scene, x, -1);
            for (int y = 0; y < scene.getHeight(); ++y)
                createMinion(boss, scene, -1, y);
            setStateSummoning1(boss, scene, world);
        }

        // The egg hatches once hearts fall below 4; for example, a hit taking it from 4 to 3
        // starts hatching.
        if (boss.getHearts() < HEARTS_EGG
                && boss.getForm() == Form.EGG)
        {
            setStateHatching(boss, scene, world);
        }
    }

    protected void createMinion(Mob mob, Scene scene, int x, int y) {
        ChickenBossMob boss = (ChickenBossMob) mob;
        // Both random values are drawn even when the axis is fixed, so the random sequence does
        // not depend on which axis is given.
        double mx = random(boss);
        // An axis of -1 places the minion off-scene on a random side; for example, with width 20,
        // mx 0.3 gives 20 + 6 = 26, and mx 0.8 gives -1 - 6 = -7.
        if (x == -1 && mx < 0.5) {
            x = scene.getWidth() + (int)(10 * (mx*2));
            assert x >= scene.getWidth();
        }
        else if (x == -1) {
            x = -1 - (int)(10 * ((mx-0.5)*2));
            assert x < 0;
        }

        double my = random(boss);
        if (y == -1 && my < 0.5) {
            y = scene.getHeight() + (int)(10 * (my*2));
            assert y >= scene.getHeight();
        }
        else if (y == -1) {
            y = -1 - (int)(10 * ((my-0.5)*2));
            assert y < 0;
        }

        // The minion counter on the boss keeps each minion id different across summons.
        int minionIndex = boss.getMinions();
        boss.setMinions(minionIndex+1);

        ChickenMinionMob minion = new ChickenMinionMob(
                boss.id + "-minion-" + minionIndex);
        // Adding 0.5 centres the minion in its cell.
        minion.setPosition(new Vec2D(x + 0.5, y + 0.5));
        scene.addMob(minion);
        // A slowed boss passes a copy of its slow effect to each new minion.
        if (boss.getEffects().has(SlowEffect.instance()))
            minion.getEffects().add(new ActiveEffect(boss.getEffects().get(SlowEffect.instance())));
    }

    @Override
    protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world) {
        return bossDrop(mob, scene, world);
    }

    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
        // The boss cannot be hurt while summoning (7, 8), building an egg (4) or hatching (6); the
        // incubating egg (5) can be.
        return super.canTakeDamage(mob, scene, world)
                && mob.getState() != 7
                && mob.getState() != 8
                && mob.getState() != 4
                && mob.getState() != 6;
    }

    @Override
    public int getDeathDuration(Mob mob) {
        return DEATH_DURATION;
    }

    @Override
    protected boolean walkableIgnoringCurrentPos(IWorld world, Scene scene,
                                                 Mob mob, double x, double y)
    {
        // The extra test only narrows the base rule and never makes an unwalkable cell walkable.
        if (super.walkableIgnoringCurrentPos(world, scene, mob, x, y)) {
            // In normal form the boss also avoids column 1, row 1, column width-2 and row
            // height-2; for example, with width 16 columns 1 and 14 are blocked.
            if (((ChickenBossMob) mob).getForm() == Form.NORMAL)
                return (int)x != 1 && (int)y != 1
                        && (int)x != scene.getWidth()-2
                        && (int)y != scene.getHeight()-2;
            return true;
        }
        return false;
    }

}
