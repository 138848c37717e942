/*
 * Drives a boss bat through a looping state machine. It waits until a player stands well inside
 * the scene, then rises until it is higher than the scene is tall. It then flies out toward a
 * random column beyond the top or bottom edge, hides at ground level, and rushes along a fixed
 * line toward the first player. Leaving the vertical bounds during a rush or fly-out moves it to a
 * new random column and hides it again, so hidden and rushing repeat. A call to setStateNormal
 * sends it to the stunned state, and once the stun has lasted long enough it rises again when a
 * player is inside the one-tile border.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.BatBossMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;

public class BatBossMobLogic extends MobLogic {
    public static final int DEATH_DURATION = 1000;
    
    public static final int STUN_DURATION = 700;
    public static final int HIDDEN_DURATION = 1000;
    public static final double RUSHING_SPEED = 0.5;

    public BatBossMobLogic() {
    }
    
    @Override protected boolean isFlammable() {
        return true;
    }
    
    /**
     * Entering state 2 also starts a jump with value 1, which gives the rise its first upward
     * push.
     */
    public void setStateRising(Mob mob, Scene scene, IWorld game) {
        mob.setState(2);
        setJumping(game, mob, 1);
    }
    
    public void handleStateNormal(Mob mob, Scene scene, IWorld game) {
        for (PlayerMob p : scene.getPlayerMobs()) {
            int x = (int) p.getX();
            int y = (int) p.getY();
            // Only a player inside a two-tile border triggers the rise; with a width of 10, x must
            // be from 2 to 7.
            if (x > 1 && x < scene.getWidth() - 2 &&
                y > 1 && y < scene.getHeight() - 2)
            {
                setStateRising(mob, scene, game);
                break;
            }
        }
    }
    @Override
    public void handleStateStunned(Mob mob, Scene scene, IWorld game) {
        long stunnedFor = mob.getStateDuration();
        if (stunnedFor > STUN_DURATION) {
            for (PlayerMob p : scene.getPlayerMobs()) {
                int x = (int) p.getX();
                int y = (int) p.getY();
                // After a stun, a looser one-tile border is enough; with a width of 10, x must be
                // from 1 to 8.
                if (x > 0 && x < scene.getWidth() - 1 &&
                    y > 0 && y < scene.getHeight() - 1)
                {
                    setStateRising(mob, scene, game);
                    break;
                }
            }
        }
    }
    
    public void setStateHidden(Mob mob, Scene scene, IWorld game) {
        // Grounded at Z 0; the caller has already set the column position.
        mob.setZVelocity(0);
        mob.setZ(0);
        mob.setState(3);
    }
    public void handleStateRising(Mob mob, Scene scene, IWorld game) {
        // The rise ends once the altitude is greater than the scene's height. Until then, any Z
        // velocity that is not positive is set back to 1, so the bat keeps climbing.
        if (mob.getZ() > scene.getHeight()) {
            setStateFlyOut(mob, scene, game);
        } else if (mob.getZVelocity() <= 0){
            mob.setZVelocity(1);
        }
    }
    
    public void setStateRushing(Mob mob, Scene scene, IWorld game) {
        BatBossMob bat = (BatBossMob) mob;
        bat.setState(4);
        bat.setBaseSpeed(RUSHING_SPEED);
        bat.setZVelocity(0);
        bat.setZ(0);
        // The scene centre is used when there are no players, otherwise the first player's current
        // position. The flight vector is fixed here and is only read while rushing.
        Vec2D target = new Vec2D(scene.getWidth()/2, scene.getHeight()/2);
        for (PlayerMob p : scene.getPlayerMobs()) {
            target = p.getPosition();
            break;
        }
        bat.setFlightVector(target.subtract(bat.getPosition()));
        game.playSound(SoundConfigRegistry.usageKey("/mobs/batBossRush"), scene.id);
    }
    public void handleStateHidden(Mob mob, Scene scene, IWorld game) {
        long hiddenFor = mob.getStateDuration();
        if (hiddenFor > HIDDEN_DURATION)
            setStateRushing(mob, scene, game);
    }
    public void handleStateRushing(Mob mob, Scene scene, IWorld game) {
        BatBossMob bat = (BatBossMob) mob;
        // The target is worked out again each tick, but only to put the base speed back to 1.0
        // once the bat is within one unit of it; the direction does not change.
        Vec2D target = new Vec2D(scene.getWidth()/2, scene.getHeight()/2);
        for (PlayerMob p : scene.getPlayerMobs()) {
            target = p.getPosition();
            break;
        }
        if (target.distanceTo(bat.getPosition()) < 1)
            bat.setBaseSpeed(1.0);
        // The unit vector means the distance covered each step depends only on the base speed.
        Vec2D flightVec = bat.getFlightVector().unit();
        step(bat, scene, game, flightVec);
        // Crossing past one tile below or above the scene ends the pass.
        if (bat.getY() > scene.getHeight() + 1 || bat.getY() < -1) {
            int c = getRandomColumn(bat, scene);
            bat.setPosition(new Vec2D(c + 0.5, bat.getY()));
            setStateHidden(bat, scene, game);
        }
    }

    private int getRandomColumn(Mob mob, Scene scene) {
        // Gives a column from 1 to width-2; with a width of 12 and random 0.95, 0.95*10+1 = 10.5
        // is cut to 10.
        int c = (int) (random(mob) * (scene.getWidth()-2) + 1);
        return c;
    }
    
    public void setStateFlyOut(Mob mob, Scene scene, IWorld game) {
        BatBossMob bat = (BatBossMob) mob;
        bat.setState(5);
        int c = getRandomColumn(bat, scene);
        // The exit row is one tile above or below the scene, with even odds.
        int r = random(bat) < 0.5 ? -1 : scene.getHeight()+1;
        bat.setFlightVector(new Vec2D(c + 0.5, r).subtract(bat.getPosition()));
    }
    public void handleStateFlyOut(Mob mob, Scene scene, IWorld game) {
        // Fly-out reuses the rushing movement, so its exit check also hides the bat, and a rush
        // follows.
        handleStateRushing(mob, scene, game);
    }
    
    @Override
    public void tick(Mob mob, Scene scene, IWorld game) {
        tickCommon(mob, scene, game);
        // states: 0 normal, 1 stunned, 2 rising, 3 hidden, 4 rushing, 5 fly-out
        switch (mob.getState()) {
            case 0:   handleStateNormal(mob, scene, game); break;
            case 1:   handleStateStunned(mob, scene, game); break;
            case 2:   handleStateRising(mob, scene, game); break;
            case 3:   handleStateHidden(mob, scene, game); break;
            case 4:   handleStateRushing(mob, scene, game); break;
            case 5:   handleStateFlyOut(mob, scene, game); break;
        }
    }
    
    @Override
    protected boolean walkable(IWorld game, Scene scene, Mob keepInRegistry, double x, double y) {
        // The bat flies over any terrain.
        return true;
    }
    @Override
    protected boolean canFall(Mob m) {
        return false;
    }
    
    @Override protected GameItem chooseDrop(Mob m, Scene scene, IWorld game) {
        return bossDrop(m, scene, game);
    }
    @Override public int getDeathDuration(Mob m) {
        return DEATH_DURATION;
    }

    @Override protected boolean affectedByGravity(Mob m) {
        return false;
    }
    @Override protected boolean testStepOffScene(Mob keepInRegistry,
            Scene scene, IWorld game, double nx, double ny) {
        return false;
    }
    
    @Override public void setStateNormal(Mob mob, Scene scene, IWorld game) {
        mob.setState(1); // bat boss goes to the stunned state instead
    }
}
