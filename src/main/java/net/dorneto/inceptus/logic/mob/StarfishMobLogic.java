/*
 * Moves a mob in a straight line that it picks once: toward the nearest enemy that is not another
 * starfish, or straight down if there is none. Each tick it steps along that line, and it is
 * killed when a step fails or when it ends up past the scene's edge or on ground that the base
 * walkable rule rejects. Falling, sinking, gravity and stun are all turned off. Damage zeroes its
 * heading, and a knock back makes it switch sides and bounces its heading off the hit.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.StarfishMob;

public class StarfishMobLogic extends MobLogic {

    @Override
    protected boolean hasStunState(Mob mob) {
        return false;
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld game) {
        StarfishMob starfish = (StarfishMob) mob;
        tickCommon(starfish, scene, game);

        // The heading is chosen only while it is null, so the starfish aims once and then holds
        // that line. For example, an enemy offset by (3, 4) gives the unit heading (0.6, 0.8).
        if (starfish.getVectorDirection() == null) {
            MobLogic.Enemy enemy = getNearestEnemy(scene, starfish);
            if (enemy != null) {
                starfish.setVectorDirection((enemy.mob.getPosition()
                        .subtract(starfish.getPosition())).unit());
            } else {
                // Just go down if there's no enemy nearby
                starfish.setVectorDirection(new Vec2D(0, 1));
            }

        }

        // A step that cannot complete removes the starfish instead of leaving it stuck.
        if (!step(starfish, scene, game, starfish.getVectorDirection())) {
            game.killMob(starfish);
        }

        // Check if its position is off-scene or not walkable
        int x = (int) starfish.getX();
        int y = (int) starfish.getY();
        // One tile of slack is allowed past each edge. In a scene 10 wide, x = 11 survives and x =
        // 12 is killed. The int cast truncates toward zero, so -1.9 becomes -1 and is kept.
        if (x < -1 || y < -1 || x > scene.getWidth()+1 || y > scene.getHeight()+1 ||
                !super.walkable(game, scene, starfish, starfish.getX(), starfish.getY())) {
            game.killMob(starfish);
        }

    }

    @Override
    protected boolean canFall(Mob mob) {
        return false;
    }

    @Override
    protected boolean canSink(Mob mob) {
        return false;
    }

    @Override
    protected boolean affectedByGravity(Mob mob) {
        return false;
    }

    /**
     * Only these action ids can hurt the starfish, and only when the base rule also agrees.
     */
    private static final Set<String> WEAK_SET = new HashSet<String>(Arrays.asList(
            "sword_swing", "katana_swing", "tungsten_swing", "shield"));

    @Override
    protected boolean weakTo(Mob mob, Action action) {
        return super.weakTo((StarfishMob)mob, action) &&
                WEAK_SET.contains(action.id());
    }

    @Override
    public void takeDamage(Mob mob, double damage,
            String damageName, Vec2D damageDirection,
            Scene scene, IWorld game, Mob attacker) {

        if (damage > 0) {
            // The heading is set to a zero vector, not null, so tick does not aim it again.
            mob.setState(-1);
            ((StarfishMob)mob).setVectorDirection(Vec2D.ZERO);
            mob.setDamaged();
        }
    }

    @Override
    public void knockBack(Mob mob, Scene scene, IWorld game,
            Vec2D direction, double distance, boolean stop) {

        StarfishMob starfish = (StarfishMob) mob;
        starfish.setAlignment(starfish.getAlignment().opposite());
        starfish.resetActions();

        // Reverse the component of its vector direction along the
        // knock back direction
        Vec2D vd = starfish.getVectorDirection();
        if (vd != null) {
            Vec2D kb = direction.nearestCardinalDirection().toVec2D();
            // Reflects the heading across the cardinal axis of the hit: vd - 2(vd·kb)kb. For
            // example, vd (0.6, 0.8) with kb (0, 1) becomes (0.6, -0.8). A null heading, meaning
            // the starfish has not aimed yet, is left alone.
            starfish.setVectorDirection(vd.subtract(kb.multiply(vd.dot(kb)*2)));
        }
    }

    @Override
    protected boolean walkable(IWorld world, Scene scene, Mob mob,
            double x, double y)
    {
        return true;
    }

    @Override
    protected boolean testStepOffScene(Mob mob, Scene scene, IWorld game,
            double xStepSize, double yStepSize)
    {
        return false;
    }

    @Override
    protected boolean includeAsNearestEnemy(Mob mob, Mob other) {
        // Other starfish are never chosen as targets, so a group of them does not aim at itself.
        return super.includeAsNearestEnemy(mob, other) &&
                !(other instanceof StarfishMob);
    }
}
