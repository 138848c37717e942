/*
 * Runs a turret through four timed states: it watches, shoots an arrow when an enemy lines up with
 * it, hides when an enemy comes within range, and shows itself again once the enemy leaves. Each
 * tick it turns to face the nearest enemy unless it is hiding, then runs the handler for its
 * current state. Mobs that carry a fire action are left out when it looks for enemies. While
 * hiding it cannot take damage, and it ignores stun and knock back.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.ArrowMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.TurretMob;

public class TurretMobLogic extends MobLogic {

    /**
     * Compared with enemy.dist. At this distance or closer the turret hides instead of firing.
     */
    private static final double ATTACK_RANGE = 3.0;

    @Override
    protected void stun(Mob mob, Scene scene, IWorld game) {
        // can't be stunned
    }

    @Override
    public void knockBack(Mob mob, Scene scene, IWorld game,
            Vec2D direction, double distance, boolean stop) {
        // can't be knocked back
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld game) {
        TurretMob turret = (TurretMob) mob;
        tickCommon(turret, scene, game);

        // The facing stays fixed while hiding, so the turret comes back up facing the same way.
        if (turret.getState() != 2) {
            MobLogic.Enemy enemy = getNearestEnemy(scene, turret);
            if (enemy != null) {
                turret.setDirectionFacing(enemy.mob.getPosition()
                        .subtract(turret.getPosition())
                        .nearestCardinalDirection());
            }
        }

        // 0: normal, 1: firing, 2: hiding, 3: showing
        if (turret.getState() == 0) {
            handleStateNormal(turret, scene, game);
        } else if (turret.getState() == 1) {
            handleStateFiring(turret, scene, game);
        } else if (turret.getState() == 2) {
            handleStateHiding(turret, scene, game);
        } else if (turret.getState() == 3) {
            handleStateShowing(turret, scene, game);
        }
    }

    @Override
    protected boolean includeAsNearestEnemy(Mob mob, Mob other) {
        // Ignore enemies with actions this turret is weak to
        for (Action action : other.getActions()) {
            // A turret does not target mobs that can hurt it, so it never aims at them.
            if (weakTo(mob, action)) {
                return false;
            }
        }
        return super.includeAsNearestEnemy(mob, other);
    }

    private void handleStateNormal(TurretMob turret, Scene scene, IWorld game) {
        Enemy enemy = getNearestEnemy(scene, turret);
        if (enemy != null) {
            Vec2D toEnemy = enemy.mob.getPosition()
                .subtract(turret.getPosition());
            Direction dir = toEnemy.nearestCardinalDirection();
            // An enemy that is too close makes the turret hide, even if it is lined up.
            if (enemy.dist <= ATTACK_RANGE) {
                turret.setState(2);
            }
            else if (Math.abs(toEnemy.dot(dir.nextClockwise().toVec2D())) < 1) {
                turret.setState(1);
                turret.setProjectileFired(false);
            }
        }
    }

    private void handleStateFiring(TurretMob turret, Scene scene, IWorld game) {
        Enemy enemy = getNearestEnemy(scene, turret);
        // An enemy that comes close cancels the shot and makes the turret hide, even partway
        // through firing.
        if (enemy != null && enemy.dist <= ATTACK_RANGE) {
            turret.setState(2);
            return;
        }
        // One arrow is fired after 500 units of state time, and the turret returns to normal after
        // 1000. The fired flag stops a second shot in between.
        if (turret.getStateDuration() > 500 && !turret.isProjectileFired()) {
            fireProjectile(turret, scene, game);
            turret.setProjectileFired(true);
        }
        if (turret.getStateDuration() > 1000) {
            setStateNormal(turret, scene, game);
        }
    }

    public void fireProjectile(TurretMob turret, Scene scene, IWorld game) {
        ArrowMob projectile = new ArrowMob(scene.makeMobId(),
                turret.getDirectionFacing(), turret.getProjectile());
        // The arrow spawns half a tile ahead along the facing and 0.25 down in y, so it starts
        // outside the turret.
        projectile.setPosition(turret.getPosition()
                .add(turret.getDirectionFacing().toVec2D().multiply(0.5))
                .add(0, 0.25));
        projectile.setAlignment(turret.getAlignment());
        copyEffectsToProjectile(turret, projectile);
        scene.addMob(projectile);
        game.playSound(turret.getFiringSound(), scene.id);
    }

    private void handleStateHiding(TurretMob turret, Scene scene, IWorld game) {
        // Enemies are checked only after 1000 units in the hiding state.
        if (turret.getStateDuration() < 1000) {
            // wait for the turret to retract before looking for enemies
            return;
        }
        Enemy enemy = getNearestEnemy(scene, turret);
        // With no enemy, or an enemy still in range, the turret stays hidden. It shows itself
        // again only when an enemy is out of range.
        if (enemy == null) {
            // no enemies
        } else if (enemy.dist > ATTACK_RANGE) {
            // enemy left, show yourself again
            turret.setState(3);
        } else {
            // enemy is still here
        }
    }

    private void handleStateShowing(TurretMob turret, Scene scene, IWorld game) {
        // The turret becomes active again after 1000 units of showing.
        if (turret.getStateDuration() < 1000) {
            return;
        }
        // ready for action, so return to normal
        turret.setState(0);
    }

    @Override
    protected boolean weakTo(Mob mob, Action action) {
        // Any action id containing "fire" counts, and the base rule is not consulted.
        return action.id().contains("fire");
    }

    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld game) {
        // Damage is blocked while hiding.
        return super.canTakeDamage(mob, scene, game) &&
               mob.getState() != 2;
    }

    @Override
    protected GameItem chooseDrop(Mob mob, Scene scene, IWorld game) {
        Inventory inv = game.getPlayerData().getInventory();
        // An arrow can drop only if the player owns a bow. In that case the split is roughly even,
        // and otherwise the drop is always a coin.
        if (random(mob) > 0.5 &&
            inv.containsAny("BOW", "SILVER_BOW")) {
            return ItemRegistry.generate("ARROW");
        } else {
            return ItemRegistry.generate("COIN");
        }
    }
}
