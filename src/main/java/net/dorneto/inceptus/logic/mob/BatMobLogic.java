/*
 * Runs a small bat that idles until an enemy comes within RANGE, then enters a warning state in
 * which it keeps aiming at that enemy. After WARN_DURATION it records its current position as the
 * source and flies a curved path to the destination, then flies back from the destination to the
 * source. Each leg ends when the bat is more than 90% along it or after ATTACK_TIME, and missing
 * endpoints send it back to idle.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.BatMob;
import net.dorneto.inceptus.model.mob.Mob;

public class BatMobLogic extends MobLogic {

    public BatMobLogic() {
    }
    
    @Override protected boolean isFlammable() {
        return true;
    }

    public void handleStateNormal(Mob m, Scene scene, IWorld game) {
        BatMob b = (BatMob) m;
        
        Enemy nearest = getNearestEnemy(scene, b);
        // With a RANGE of 4.0, an enemy 3.9 away starts the warning.
        if (nearest != null && nearest.dist <= RANGE) {
            setStateWarning(b, scene, game);
        }
    }
    public void setStateWarning(Mob m, Scene scene, IWorld game) {
        m.setState(1);
    }
    public void handleStateWarning(BatMob b, Scene scene, IWorld game) {
        Enemy nearest = getNearestEnemy(scene, b);
        // The destination is refreshed only while an enemy is in range; otherwise the last aim is
        // kept.
        if (nearest != null && nearest.dist <= RANGE)
            b.setDest(nearest.mob.getPosition());
        if (b.getStateDuration() > WARN_DURATION) {
            setStateAttacking(b, scene, game);
        }
    }
    public void setStateAttacking(BatMob b, Scene scene, IWorld game) {
        b.setState(2);
        // The source is captured when the attack starts so the return leg can fly back to it.
        b.setSource(b.getPosition());
    }
    public void handleStateAttacking(BatMob b, Scene scene, IWorld game) {
        // Without both endpoints there is no path to fly, so the bat goes back to idle.
        if (b.getDest() == null || b.getSource() == null) {
            setStateNormal(b, scene, game);
            return;
        }
        boolean arrived = fly(b, scene, game, b.getSource(), b.getDest());
        if (arrived || b.getStateDuration() > ATTACK_TIME)
            setStateReturning(b, scene, game);
    }
    public void setStateReturning(BatMob b, Scene scene, IWorld game) {
        b.setState(3);
    }
    public void handleStateReturning(BatMob b, Scene scene, IWorld game) {
        if (b.getSource() == null) {
            setStateNormal(b, scene, game);
            return;
        }
        boolean arrived = fly(b, scene, game, b.getDest(), b.getSource());
        if (arrived || b.getStateDuration() > ATTACK_TIME)
            setStateNormal(b, scene, game);
    }
    
    /**
     * Returns how much of the distance from start to end the mob is.
     */
    protected double progress(Vec2D start, Vec2D end, Vec2D mobPos) {
        // Projects the offset onto the path direction and divides by the path length, so the
        // result is 0 at the start and 1 at the end, and can go below 0 or above 1. For example,
        // start (0,0), end (4,0) and position (1,3) give 1/4 = 0.25.
        Vec2D deltaVec = end.subtract(start);
        Vec2D dir = deltaVec.unit();
        double dist = deltaVec.magnitude();
        return mobPos.subtract(start).dot(dir) / dist;
    }
    
    /**
     * Flies one step from start towards end, and returns true if the
     * mob has arrived at the destination.
     */
    protected boolean fly(BatMob b, Scene scene, IWorld game, Vec2D start, Vec2D end) {
        // first set speed, depending on progress
        double speed = progress(b.getSource(), b.getDest(), b.getPosition());
        // The speed ramps from a third of full at progress 0 up to full at about 0.22; at progress
        // 0.1 the factor is 0.633, times 1/8 gives about 0.079.
        speed = Math.min(speed * 3 + 0.33333, 1.0);
        speed *= MAX_SPEED;
        b.setBaseSpeed(speed);
        
        // get flight vector
        Vec2D flightVec = end.add(start).multiply(0.5).subtract(b.getPosition());
        // fly perpendicular to the midpoint direction for a curved path
        flightVec = flightVec.normal().unit();
        
        step(b, scene, game, flightVec);
        // check if arrived
        return progress(start, end, b.getPosition()) > 0.9;
    }

    @Override
    public void tick(Mob m, Scene scene, IWorld game) {
        BatMob b = (BatMob) m;
        tickCommon(b, scene, game);
        
        // states: 0 normal, 1 warning, 2 attacking, 3 returning
        switch (b.getState()) {
            case 0:
                handleStateNormal(b, scene, game);
                break;
            case 1:
                handleStateWarning(b, scene, game);
                break;
            case 2:
                handleStateAttacking(b, scene, game);
                break;
            case 3:
                handleStateReturning(b, scene, game);
                break;
        }
    }
    
    @Override
    protected GameItem chooseDrop(Mob m, Scene scene, IWorld game) {
        return ItemRegistry.generate("HEART");
    }
    @Override
    protected boolean walkable(IWorld game, Scene scene, Mob keepInRegistry, double x, double y) {
        return true;
    }
    @Override
    protected boolean canFall(Mob m) {
        return false;
    }
    @Override
    protected double minZ(Mob m) {
        // The floor for Z is the bat's preferred height, which keeps it hovering there.
        return ((BatMob) m).getPreferredZ();
    }
    @Override protected boolean avoidsDamageByJumping(Mob m) {
        return false;
    }

    public static final int WARN_DURATION = 500;
    /**
     * Full speed is one eighth of a unit per step.
     */
    public static final double MAX_SPEED = 1.0/8.0;
    public static final double RANGE = 4.0;
    public static final int SPEED_UP_TIME = 1000;
    public static final int ATTACK_TIME = 2000;
}
