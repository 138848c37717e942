/*
 * Runs the per-tick behaviour of mobs in a scene: tile-based movement with collision, knockback
 * physics, height and gravity, damage and death, falling into holes and water, pickups, and
 * particle bubbles for effects. tickCommon is the entry point: it runs physics, gravity and fire
 * first, then dispatches on the mob's integer state (0 normal, -1 dying, -2 slipping, -3 falling,
 * -4 sinking, -5 swimming, -6 diving, -7 stunned) and only then checks falls, damage and pickups.
 * Movement flows stepBy → stepX/stepY → priv_stepBy2, which checks the leading corners of the
 * mob's box through WalkableTester and walkable. Many small protected methods return defaults that
 * subclasses override to change one rule. The frozen and physicalMovement fields are per-instance
 * and shared by every mob this instance ticks.
 */
package net.dorneto.inceptus.logic.mob;

import assets.Assets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.algorithms.Collision2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.effect.BlastProtectionEffect;
import net.dorneto.inceptus.logic.mob.effect.CamouflageEffect;
import net.dorneto.inceptus.logic.mob.effect.DefenseEffect;
import net.dorneto.inceptus.logic.mob.effect.FireResistanceEffect;
import net.dorneto.inceptus.logic.mob.effect.GrowthEffect;
import net.dorneto.inceptus.logic.mob.effect.HoverEffect;
import net.dorneto.inceptus.logic.mob.effect.SpeedEffect;
import net.dorneto.inceptus.logic.mob.effect.StrengthEffect;
import net.dorneto.inceptus.logic.mob.effect.UndeadEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockProperties;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ParticleEffectMob;
import net.dorneto.inceptus.model.mob.PhysicsComponent;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Util;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;

/**
 * Base logic shared by mob types; subclasses change behaviour mainly by overriding the small hook
 * methods, which are called from the movement, damage and state-handling paths below.
 */
public abstract class MobLogic implements IMobLogic {

    /**
     * The duration constants are compared with mob.getStateDuration() to decide when a timed state
     * such as dying, slipping, sinking, falling or diving moves on to its next step.
     */
    public static final int DEATH_DURATION = 500;
    public static final int SLIP_DURATION = 100;
    public static final int WATER_SLIP_DURATION = 100;
    public static final int SINK_DURATION = 500;
    public static final int FALL_DURATION = 1000;
    public static final int DIVE_DURATION = 1200;
    public static final double ELECTRICAL_ATTRACT_SPEED = 0.125;
    /**
     * Selects which of the world's persists getPersist returns, and so which store
     * getMobContainingScene searches; it stays null until setPersistKind is called.
     */
    private Persist.Kind kind;

    @Override
    public Persist getPersist(IWorld world) { return world.getPersist(kind); }
    @Override
    public Persist.Kind getPersistKind() { return kind; }
    @Override
    public void setPersistKind(Persist.Kind k) { kind = k; }

    public static final double GLITCH_RADIUS = 2.5;
    /**
     * A target point passes when its tile is outside the scene or walkable, and it is either not a
     * glitch block or is currently glitch-walkable. Two further rules apply: evil mobs that are
     * not already on a ceiling block may not enter one, and hovering mobs of any other alignment
     * may go anywhere.
     */
    protected boolean walkableIgnoringCurrentPos(IWorld world, Scene scene,
            Mob mob, double x, double y) {
        // getBlockBounded is used here because x and y may lie outside the scene; getBlock below
        // is only reached when the short-circuiting ORs have already shown the point is inside.
        Block b = scene.getBlockBounded((int) x, (int) y);
        // The non-short-circuit & evaluates both sides, so the glitch check runs even when the
        // tile test already failed.
        boolean result = ((x<0 || x>=scene.getWidth())
                         || (y<0 || y>=scene.getHeight())
                         || scene.getBlock((int)x,(int)y).isWalkable())
                         & (
                                !b.isGlitch() || glitchWalkable(world, scene, mob, (int)x, (int)y));

        Block here = scene.getBlockBounded((int) mob.getX(), (int) mob.getY());
        if (mob.getAlignment() == Mob.Alignment.EVIL &&
                !here.getProperties().id().equals("ceiling")) {
            result &= !b.getProperties().id().equals("ceiling");
        }

        // When hovering, a non-evil mob ignores every other rule, while an evil mob must also stay
        // off the outer ring of tiles and only cross tiles with a NORMAL floor.
        if (everythingWalkableWithHover() &&
                mob.getEffects().has(HoverEffect.instance())) {
            if (mob.getAlignment() == Mob.Alignment.EVIL)
                return result
                       && !onScreenEdge(scene, (int) x, (int) y)
                       && b.getProperties().getFloor()==BlockProperties.Floor.NORMAL;
            else
                return true;
        } else {
            return result;
        }
    }

    /**
     * True on the outermost ring of tiles or beyond it; for a scene 10 wide, columns 0 and 9 count
     * as edge.
     */
    private boolean onScreenEdge(Scene scene, int x, int y) {
        return x <= 0 || y <= 0 || x >= scene.getWidth()-1 || y >= scene.getHeight()-1;
    }

    protected boolean everythingWalkableWithHover() { return true; }

    /**
     * A mob may always move within its own current tile, even if that tile fails the walkability
     * test, so it is never stuck on the tile it is standing on. Standing on a doorway tile
     * overrides this: any target in a higher row (smaller y) is refused.
     */
    protected boolean walkable(IWorld world,
            Scene scene, Mob mob, double x, double y) {
        boolean result = walkableIgnoringCurrentPos(world, scene, mob , x, y)
               || (int) mob.getX() == (int) x && (int) mob.getY() == (int) y;
        if (scene.getBlockBounded((int) mob.getX(), (int) mob.getY()).
                hasDoorwayHitbox() && (int) y < (int) mob.getY()) {
            return false;
        } else {
            return result;
        }
    }

    /**
     * A glitch tile counts as walkable if the mob can walk through glitches, or if the first
     * player is closer to the tile's centre than that player's glitchiness plus 0.5. Example:
     * glitchiness 1 and a player 1.2 away gives 1.2 < 1.5, so the tile is walkable. With no
     * players the result is false.
     */
    protected boolean glitchWalkable(
            IWorld world,Scene scene, Mob mob, int x, int y) {
        if (mob.isWalkThroughGlitch()) return true;
        Vec2D tileCenter = new Vec2D(x+0.5, y+0.5);
        // only the first player mob is considered
        for (PlayerMob p: scene.getPlayerMobs()){
            return p.getPosition().distanceTo(tileCenter)
                < p.getGlitchiness() + 0.5;
        }
        return false;
    }

    /**
     * Overridable off-scene test; a true result makes priv_stepBy2 refuse the move and return
     * offSceneStepResult instead.
     */
    protected boolean testStepOffScene(Mob mob, Scene scene, IWorld world,
            double dx, double dy) {
        return isOffScene(mob, scene, dx, dy);
    }

    private boolean isOffScene(Mob mob, Scene scene, double dx, double dy) {
        return mob.getX() + dx < 0
                || mob.getX() + dx >= scene.getWidth()
                || mob.getY() + dy < 0
                || mob.getY() + dy >= scene.getHeight();
    }

    /**
     * Binds a mob, scene and world so the four corners of a candidate bounding box can be checked
     * against walkable with little code.
     */
    private class WalkableTester {
        /**
         * Right and bottom edges are exclusive, so they are pulled in slightly before testing.
         * Example: a box with right edge 3.0 is tested at 2.999, tile column 2, not column 3.
         */
        public static final double STEP_EPSILON = 0.001;
        protected final Mob mob;
        protected final Scene scene;
        protected final IWorld world;

        public WalkableTester (IWorld world, Scene scene, Mob mob) {
            this.world = world; this.scene = scene; this.mob = mob;
        }

        /**
         * A doorway target tile is refused if the mob's column lies outside int(x) to int(x+1), or
         * if the mob is in a row above it, so doorways cannot be entered from above. Other tiles
         * fall through to the outer class's walkable.
         */
        protected boolean test(double x, double y) {
            if (scene.getBlockBounded((int) x, (int) y).
                    hasDoorwayHitbox()) {
                if ((int) mob.getX() < (int) x
                        || (int) mob.getX() > (int) (x + 1)) {
                    return false;
                } else if ((int) mob.getY() < (int) y) {
                    return false;
                }
            }
            return MobLogic.this.walkable(world, scene, mob, x, y);
        }

        public boolean testTopLeft(Rect2D bounds) {
            return test(bounds.left(), bounds.top());
        }
        public boolean testTopRight(Rect2D bounds) {
            return test(bounds.right() - STEP_EPSILON, bounds.top());
        }
        public boolean testBottomLeft(Rect2D bounds) {
            return test(bounds.left(), bounds.bottom() - STEP_EPSILON);
        }
        public boolean testBottomRight(Rect2D bounds) {
            return test(bounds.right() - STEP_EPSILON,
                    bounds.bottom() - STEP_EPSILON);
        }
    }

    /**
     * When true, stepBy nudges a blocked mob sideways around tile corners; the default is off.
     */
    protected boolean allowPathCorrect() { return false; }

    /**
     * Decides what stepBy reports after stepping each axis; the default counts the step as a
     * success if either axis moved.
     */
    protected boolean combineStepResult(boolean resx, boolean resy) {
        return resx | resy;
    }

    // calculates the bounding box of a mob for the purpose of deciding whether
    // it's _currently_ on a spot where it should fall. this basically just
    // means we shift your collision box down by your height, but we can't go
    // lower than the ground
    public Collidable2D getWalkableMobBounds(Mob mob) {
        // Only mobs with the growth effect get a shifted box; all others use their plain bounds.
        Collidable2D result = mob.getBounds();
        if (mob.getEffects().has(GrowthEffect.instance())) {
            Rect2D box = Rect2D.boundBox(result);
            // The box is moved down by its own bottom, then lifted so its top is at 0 if it would
            // otherwise start below 0. Example: y=-0.2, height 0.6, bottom 0.4 moves to y=0.2,
            // then back to y=0 with bottom 0.6.
            Rect2D scaled = box.translate(0, box.bottom());
            if (scaled.y > 0)
                result = scaled.translate(0, -scaled.y);
            else
                result = scaled;
        }
        return result;
    }

    /**
     * Moves along x and then y as separate steps, so a mob blocked on one axis can still slide
     * along the other. A zero delta returns true without any movement.
     */
    public boolean stepBy(Mob mob, Scene scene, IWorld world, double dx,
            double dy) {
        if (dx == 0.0 && dy == 0.0) return true;

        boolean resx = stepX(mob, scene, world, dx);
        boolean resy = stepY(mob, scene, world, dy);
        boolean result = combineStepResult(resx, resy);

        // Path correction only runs when neither axis moved, the target centre point is walkable
        // and the target is inside the scene. It then nudges the mob one small step sideways so it
        // can slip past a tile corner that it only barely overlaps.
        if (allowPathCorrect()) {
          if (result) return result;
          if (!walkable(world, scene, mob, mob.getX()+dx, mob.getY()+dy))
            return result;
          if (isOffScene(mob, scene, dx, dy))
            return result;

          Rect2D bounds = Rect2D.boundBox(getWalkableMobBounds(mob)).
                  translate(mob.getPosition());

          // For blocked vertical movement, check whether the lane to the right (and, below, to the
          // left) is open at both the top and bottom of the box after dy.
          if (dy != 0) {
            if (walkable(world, scene, mob, bounds.right(),
                        bounds.top() + dy)
                    && walkable(world, scene, mob, bounds.right(),
                        bounds.bottom() + dy)) {
                // Distance from the box's left edge to the next column boundary. Example: left=2.7
                // gives 3-2.7=0.3, which is under 0.5, so a nudge right is considered; it happens
                // only if the block ahead allows path correction, since 0.3 is not under the
                // narrow 0.25 limit.
                double distToRightEdge = ((int) (bounds.left() + 1)) -
                    bounds.left();
                if (distToRightEdge < PATH_CORRECT_NOTICE
                        && !isOffScene(mob, scene, PATH_CORRECT_RATE, 0)) {
                    double edge = dy>0?bounds.bottom():bounds.top();
                    Block b = scene.getBlockBounded(
                            (int)bounds.left(), (int)(edge+dy));
                    if (b.isPathCorrectionEnabled()
                            || distToRightEdge < NARROW_PATH_CORRECT_NOTICE)
                        result |= stepX(mob, scene, world, PATH_CORRECT_RATE);
                }
            }
            if (walkable(world, scene, mob, bounds.left(),
                        bounds.top() + dy)
                    && walkable(world, scene, mob, bounds.left(),
                        bounds.bottom() + dy)) {
                // Fractional part of the right edge, i.e. how far the box pokes into its rightmost
                // column. Example: right=3.2 gives 0.2, under 0.25, so the mob is nudged left
                // whatever the block says.
                double distToLeftEdge = bounds.right() - ((int) bounds.right());
                if (distToLeftEdge < PATH_CORRECT_NOTICE
                        && !isOffScene(mob, scene, -PATH_CORRECT_RATE, 0)) {
                    double edge = dy>0?bounds.bottom():bounds.top();
                    Block b = scene.getBlockBounded((int)bounds.right(),
                            (int)(edge+dy));
                    if (b.isPathCorrectionEnabled()
                            || distToLeftEdge < NARROW_PATH_CORRECT_NOTICE) {
                        result |= stepX(mob, scene, world, -PATH_CORRECT_RATE);
                    }
                }
            }
          }
          // The same corner test mirrored for blocked horizontal movement, nudging vertically by
          // PATH_CORRECT_RATE instead.
          if (dx != 0) {
            if (walkable(world, scene, mob, bounds.left() + dx,
                        bounds.bottom())
                    && walkable(world, scene, mob, bounds.right() + dx,
                        bounds.bottom())) {
                // Distance from the box top to the next row boundary; example top=4.8 gives
                // 5-4.8=0.2.
                double distToTop = ((int) (bounds.top() + 1)) - bounds.top();
                if (distToTop < PATH_CORRECT_NOTICE
                        && !isOffScene(mob, scene, 0, PATH_CORRECT_RATE)) {
                    double edge = dx>0?bounds.right():bounds.left();
                    Block b = scene.getBlockBounded(
                            (int)(edge+dx), (int)bounds.top());
                    if (b.isPathCorrectionEnabled()
                            || distToTop < NARROW_PATH_CORRECT_NOTICE)
                        result |= stepY(mob, scene, world, PATH_CORRECT_RATE);
                }
            }
            if (walkable(world, scene, mob, bounds.left() + dx,
                        bounds.top())
                    && walkable(world, scene, mob, bounds.right() + dx,
                        bounds.top())) {
                double distToBottom = bounds.bottom() -
                    ((int) bounds.bottom());
                if (distToBottom < PATH_CORRECT_NOTICE
                        && !isOffScene(mob, scene, 0, -PATH_CORRECT_RATE)) {
                    double edge = dx>0?bounds.right():bounds.left();
                    Block b = scene.getBlockBounded(
                            (int)(edge+dx), (int)bounds.bottom());
                    if (b.isPathCorrectionEnabled()
                            || distToBottom < NARROW_PATH_CORRECT_NOTICE) {
                        result |= stepY(mob, scene, world, -PATH_CORRECT_RATE);
                    }
                }
            }
          }
        }
        return result;
    }

    /**
     * Overlaps under PATH_CORRECT_NOTICE are corrected where the block allows it, overlaps under
     * NARROW_PATH_CORRECT_NOTICE are corrected on any block, and each correction moves
     * PATH_CORRECT_RATE (1/16).
     */
    private static final double PATH_CORRECT_NOTICE = 0.5;
    private static final double NARROW_PATH_CORRECT_NOTICE = 0.25;
    private static final double PATH_CORRECT_RATE = 0.0625;

    /**
     * Result returned by stepX or stepY when its delta is below 1/256 and is treated as no
     * movement; with the default false, a purely horizontal stepBy reports only the x result.
     */
    protected boolean stepXY0Result() { return false; }

    /**
     * Splits the move into sub-steps of at most 1/16 so a fast mob cannot jump over a thin wall.
     * It stops at the first blocked sub-step, leaving the mob at the last valid position and
     * returning false. Example: dx=0.15 moves 0.0625, 0.0625, then 0.025.
     */
    protected boolean stepX(Mob mob, Scene scene, IWorld world, double dx) {
        if (Math.abs(dx) < 1/256.0) return stepXY0Result();
        double absdx = Math.abs(dx);
        double sgndx = Math.signum(dx);
        double progress = 0;
        while (progress < absdx) {
            double currdx = Math.min(absdx - progress, 1/16.0);
            boolean b = priv_stepBy2(mob, scene, world, sgndx * currdx, 0);
            if (!b) return false;
            progress += 1/16.0;
        }
        return true;
    }

    /**
     * The vertical twin of stepX, with the same 1/16 sub-steps and early stop.
     */
    protected boolean stepY(Mob mob, Scene scene, IWorld world, double dy) {
        if (Math.abs(dy) < 1/256.0) return stepXY0Result();
        double absdy = Math.abs(dy);
        double sgndy = Math.signum(dy);
        double progress = 0;
        while (progress < absdy) {
            double currdy = Math.min(absdy - progress, 1/16.0);
            boolean b = priv_stepBy2(mob, scene, world, 0, sgndy * currdy);
            if (!b) return false;
            progress += 1/16.0;
        }
        return true;
    }

    /**
     * Result when a sub-step would leave the scene; the default false makes the scene border
     * behave like a wall.
     */
    protected boolean offSceneStepResult() { return false; }

    /**
     * Takes a single-axis sub-step. The box is placed at the destination and only the two corners
     * on the leading side are tested: the right corners for dx>0, the top corners for dy<0, and so
     * on. Both zero returns false.
     */
    private boolean priv_stepBy2(Mob mob, Scene scene, IWorld world,
            double dx, double dy) {
        if (dx == 0.0 && dy == 0.0) return false;

        // The move proceeds only when the moving axis stays in the scene according to
        // testStepOffScene.
        if ((dx != 0 && !testStepOffScene(mob, scene, world, dx, 0)) ||
            (dy != 0 && !testStepOffScene(mob, scene, world, 0, dy))) {

            WalkableTester tester = new WalkableTester(world, scene, mob);
            Rect2D bounds = Rect2D.boundBox(
                getWalkableMobBounds(mob)).translate(
                    mob.getX()+dx, mob.getY()+dy);

            if ((
                    dx > 0 && (
                        !tester.testBottomRight(bounds) ||
                        !tester.testTopRight(bounds)
                    )
                ) || (
                        dx < 0 && (
                        !tester.testBottomLeft(bounds) ||
                        !tester.testTopLeft(bounds)
                    )
                ) || (
                        dy > 0 && (
                        !tester.testBottomLeft(bounds) ||
                        !tester.testBottomRight(bounds)
                    )
                ) || (
                        dy < 0 && (
                        !tester.testTopLeft(bounds) ||
                        !tester.testTopRight(bounds)
                    )
                )
            )
                return false;

            // The position changes only after every leading-corner test has passed, so a refused
            // sub-step leaves the mob unmoved.
            mob.moveDelta(dx, dy);
            return true;
        } else {
            return offSceneStepResult();
        }
    }

    /**
     * Moves by a raw world-space vector, unlike step, which scales by speed first.
     */
    public boolean stepBy(Mob mob, Scene scene, IWorld world,  Vec2D d) {
        return stepBy(mob, scene, world, d.x, d.y);
    }

    /**
     * Treats d as a direction and multiplies it by the mob's speed, so d=(1,0) with speed 0.1
     * moves 0.1 to the right.
     */
    public boolean step(Mob mob, Scene scene, IWorld world, Vec2D d) {
        if (d.x == 0.0 && d.y == 0.0) return true;
        return stepBy(mob, scene, world, d.multiply(mob.getSpeed()));
    }

    public boolean step(Mob mob, Scene scene, IWorld world,  Direction dir) {
        return step(mob, scene, world, dir.toVec2D());
    }

    /**
     * Finds the mob's parent scene by the id derived from the mob id, within this logic's persist;
     * the assert only fires when assertions are enabled.
     */
    public Scene getMobContainingScene(IWorld world, Mob mob) {
        Scene result = getPersist(world).getScene(IdUtils.parentSceneId(mob.id));
        assert result != null;
        return result;
    }

    /**
     * Result of getNearestEnemy: the mob and its true distance, not the squared value.
     */
    public static class Enemy {
        public Enemy(Mob mob, double dist) {
            this.mob = mob; this.dist = dist;
        }
        public Mob mob;
        public double dist;
    }

    protected boolean includeAsNearestEnemy(Mob attacker, Mob enemy) {
        return true;
    }

    /**
     * Keeps visible, on-screen mobs whose alignment opposes the caller's, and ignores camouflaged
     * ones farther than 4 tiles (squared distance 16) unless the caller is a boss. Squared
     * distances are compared and the square root is taken once at the end; null means no
     * candidate.
     */
    public Enemy getNearestEnemy(Scene scene, Mob caller) {
        Mob result = null;
        double mind2 = Double.POSITIVE_INFINITY;

        for (Mob mob : scene.getMobs()) {
            if (!mob.isVisible()) continue;
            if (!isOnScreen(mob, scene)) continue;
            if (!caller.getAlignment().opposes(mob.getAlignment())) continue;

            double d2 = caller.getPosition().squareDistanceTo(mob.getPosition());
            if (!caller.isBoss() && mob.getEffects().has(CamouflageEffect.instance()) &&
                    d2 > 16)
                continue;
            // The strict < keeps the first mob found when distances tie.
            if (!(d2 < mind2) || !includeAsNearestEnemy(caller, mob)) continue;

            result = mob;
            mind2 = d2;
        }

        if (result == null)
            return null;
        else
            return new Enemy(result, Math.sqrt(mind2));
    }

    /**
     * Only evil mobs have a default death sound; null means setStateDying plays nothing.
     */
    protected String getDeathSound(Mob mob) {
        if (mob.getAlignment() == Mob.Alignment.EVIL)
            return SoundConfigRegistry.usageKey(
                    "/mobs/genericEnemyDeath");
        return null;
    }

    /**
     * Good mobs use the player hurt sound and evil mobs the enemy one; neutral mobs are silent.
     */
    protected String getHurtSound(Mob mob) {
        switch (mob.getAlignment()) {
            case NEUTRAL: return null;
            case GOOD: return SoundConfigRegistry.usageKey(
                "/mobs/genericPlayerHurt");
            case EVIL: return SoundConfigRegistry.usageKey(
                    "/mobs/genericEnemyHurt");
            default: return null;
        }
    }

    /**
     * The state becomes -1 and actions are cleared; since checkForDamage skips attackers with no
     * actions, the dying mob stops hurting others. Hearts are forced to 0. The on-death script
     * starts only if the scene holds a player mob, and handleStateDying removes the mob later.
     */
    protected void setStateDying(Mob mob, Scene scene, IWorld world) {
        String deathSound = getDeathSound(mob);
        if (deathSound != null)
            world.playSound(deathSound, scene.id);
        mob.setState(-1);
        clearActionsOnDeath(mob);
        mob.setHearts(0.0);
        if (scene.getPlayerMobs().size() > 0 && mob.getOnDeath() != null) {
            mob.getOnDeath().startScript(world, scene, null);
        }
    }

    protected void clearActionsOnDeath(Mob mob) {
        mob.getActions().clear();
    }

    /**
     * The undead effect turns healing into damage of the same amount, tagged "healing" with no
     * direction, and only when canTakeDamage allows it; otherwise hearts rise through mob.heal.
     */
    public void heal(IWorld world, Scene scene, Mob mob, double amount) {
        if (mob.getEffects().has(UndeadEffect.instance())) {
            if (canTakeDamage(mob, scene, world))
                takeDamage(mob, amount, "healing", new Vec2D(0,0), scene,
                        world, null);
        } else {
            mob.heal(amount);
        }
    }

    /**
     * "none" never hurts, explosion actions are blocked by blast protection, and fire actions by
     * fire resistance; any other action id always hurts.
     */
    protected boolean weakTo(Mob mob, Action action) {
        if (action.id().equals("none"))
            return false;
        else if (action.id().equals("explosion") || action.id().equals("missile_explosion"))
            return !mob.getEffects().has(BlastProtectionEffect.instance());
        else if (action.id().equals("fire_ball") || action.id().equals("swing_fire")
                || action.id().equals("phoenix_fire") || action.id().equals("fire"))
            return !mob.getEffects().has(FireResistanceEffect.instance());
        else
            return true;
    }

    /**
     * The damage box relative to the mob's position, doubled in size under the growth effect;
     * callers must translate it into world coordinates.
     */
    protected final Collidable2D getWeakSpot(Mob mob) {
        Collidable2D bounds = mob.getDamageBounds();
        if (mob.getEffects().has(GrowthEffect.instance())) {
            bounds = CollidableUtil.scale(bounds, 2.0);
        }
        return bounds;
    }

    /**
     * The collision shape must already be in world coordinates; a non-null collide result means a
     * hit.
     */
    protected final boolean hitsWeakPoint(
            Mob mob, Collidable2D collision) {
        Collidable2D weakSpot = getWeakSpot(mob);
        weakSpot = CollidableUtil.translate(weakSpot, mob.getPosition());
        return Collision2D.collide(collision, weakSpot) != null;
    }

    /**
     * Also false while the mob is still taking damage from an earlier hit, which stops one attack
     * from landing every tick.
     */
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
        return !mob.takingDamage() && canTakeDamageIgnoringFlashing(mob,
                scene, world);
    }

    /**
     * Diving (-6) and dying (-1) mobs are immune, as are off-screen mobs and bosses that have not
     * yet moved.
     */
    public boolean canTakeDamageIgnoringFlashing(
            Mob mob, Scene scene, IWorld world) {
        return mob.getState()!=-6 &&
                mob.getState()!=-1 &&
               isOnScreen(mob, scene) &&
               (!mob.isBoss() || mob.hasMoved());
    }

    protected boolean isOnScreen(Mob mob, Scene scene) {
        return isOnScreen(mob, scene, 0.0);
    }
    /**
     * Widens the scene rectangle by extra on every side. Example: width 16 and extra 1 gives x
     * from -1 across a width of 18.
     */
    protected boolean isOnScreen(Mob mob, Scene scene, double extra) {
        Vec2D pos = mob.getPosition();
        return new Rect2D(-extra,-extra,
            scene.getWidth()+extra*2,
            scene.getHeight()+extra*2).contains(pos);
    }

    /**
     * Slipping, swimming, dying, diving, falling and sinking mobs cannot start a new fall; normal
     * and stunned mobs can.
     */
    protected boolean canFall(Mob mob) {
        return mob.getState()!=-2 && !isSwimming(mob) &&
            mob.getState()!=-1 && mob.getState() != -6
            && mob.getState() != -3 && mob.getState() != -4;
    }

    protected boolean avoidsDamageByJumping(Mob mob) { return true; }

    /**
     * Action ids that produce an electrical force on charged mobs in checkElectricalForce.
     */
    protected final static Set<String> ELECTRIC_ACTIONS =
            new HashSet<String>(Arrays.asList(
                    new String[]{"fur_glove", "polyester_glove"}));

    /**
     * For each glove action whose shape hits the mob's weak spot, pushes the mob along the
     * cardinal direction toward the wielder, scaled by -0.125 times charge times the action
     * argument. A positive product pushes away and a negative one pulls in. Example: charge 2 and
     * argument 1 pushes 0.25 away. Uncharged mobs are skipped, and both paths return false.
     */
    protected boolean checkElectricalForce(Mob mob, Scene scene, IWorld world) {
        if (mob.getCharge() == 0) return false;

        for (Mob active : scene.getMobs()) {
            for (Action a : active.getActions()) {
                if (!ELECTRIC_ACTIONS.contains(a.id())) continue;
                Collidable2D attackBounds = CollidableUtil.translate(
                        a.getShape(active), active.getPosition());
                if (hitsWeakPoint(mob, attackBounds)) {
                    Vec2D force = active.getPosition().subtract(mob.getPosition());
                    force = force.unit().nearestCardinalDirection().toVec2D();
                    force = force.multiply(
                            -ELECTRICAL_ATTRACT_SPEED*mob.getCharge()*a.getArgument());
                    stepBy(mob, scene, world, force);
                }
            }
        }
        return false;
    }

    /**
     * An attack hurts when the alignments oppose, and neutral attacks also hurt every non-neutral
     * mob.
     */
    protected boolean checkDamageTeam(Mob mob, Mob.Alignment attackAlignment) {
        return attackAlignment.opposes(mob.getAlignment()) ||
               (attackAlignment == Mob.Alignment.NEUTRAL &&
                   mob.getAlignment() != Mob.Alignment.NEUTRAL);
    }

    /**
     * Applies at most one hit per call: the first qualifying action of the first qualifying
     * attacker deals its damage and returns. The shield is the first of shield, giant_shield,
     * crab_shield and boxing_punch that is active. The defense effect halves damage and the
     * attacker's strength effect doubles it.
     */
    protected void checkForDamage(Mob mob, Scene scene, IWorld world) {
        Action activeShield = mob.getActions().get("shield");
        if (activeShield==null) activeShield = mob.getActions().get("giant_shield");
        if (activeShield==null) activeShield = mob.getActions().get("crab_shield");
        if (activeShield==null) activeShield = mob.getActions().get("boxing_punch");
        double defenseMultiplier = 1.0;
        if (mob.getEffects().has(DefenseEffect.instance())) defenseMultiplier /= 2;
        Vec2D victimCenter = mob.getBounds().center().add(mob.getPosition());
        for (Mob attacker : scene.getMobs()) {
            if (!checkDamageTeam(mob, attacker.getAlignment())) continue;
            double strengthMultiplier = 1.0;
            if (attacker.getEffects().has(StrengthEffect.instance())) strengthMultiplier *= 2.0;
            if (attacker.getActions().size() == 0) continue;
            Vec2D damageDirection = victimCenter.subtract(
                attacker.getBounds().center().add(attacker.getPosition()));
            // Leaves a zero vector as is, so attacker and victim at the same centre get no
            // direction instead of a unit vector of length zero.
            if (damageDirection.magnitude() > 0) damageDirection = damageDirection.unit();

            for (Action action : attacker.getActions()) {
                // Actions with no damage still count if they force recoil.
                if (action.getDamage() <= 0 && !action.forcesEnemyRecoil()) continue;
                // Jumping dodges the action when neither mob is tall, their heights differ by more
                // than 0.5, and both the action and this logic allow it.
                if (!(mob.isTall() || attacker.isTall()) &&
                        Math.abs(attacker.getZ() - mob.getZ()) > 0.5 && action.avoidedByJumping()
                        && avoidsDamageByJumping(mob))
                    continue;
                final Collidable2D attackBounds = CollidableUtil.translate(action.getShape(attacker), attacker.getPosition());
                boolean inHitbox = hitsWeakPoint(mob, attackBounds);
                // A bullet touching the weak spot kills outright when canBulletInstakill allows,
                // skipping all damage and shield rules.
                if (inHitbox && action.id().equals("bullet_touch") && canBulletInstakill(mob)) {
                    setStateDying(mob, scene, world);
                    return;
                }
                if (weakTo(mob, action)&& inHitbox) {
                    Vec2D kbDir = action.damageIsDirectional() ? attacker.getDirectionFacing().toVec2D() : damageDirection;
                    // Recoil-forcing actions with directional defence only apply if they defend
                    // from the reverse of the knockback direction.
                    if (action.forcesEnemyRecoil()
                            && action.defenseIsDirectional()
                            && !action.defendsFromDirection(kbDir.multiply(-1)))
                        continue;
                    double damage = action.getDamage();
                    boolean inShield = false;
                    // A shield facing the hit either blocks it fully or multiplies the damage by
                    // its reduction. Example: damage 2, reduction 0.5, defense 0.5 and strength 2
                    // gives 1.
                    if (activeShield != null && activeShield.defendsFromDirection(kbDir)) {
                        if (activeShield.blocksAction(action)) {
                            damage = 0;
                            inShield = true;
                        } else {
                            Double dr = activeShield.optDamageReduction(action);
                            if (dr != null) damage *= dr;
                        }
                    }
                    damage *= defenseMultiplier * strengthMultiplier;
                    if (action.ignitesFireInMobs() && !inShield && isFlammable()) mob.setOnFire(true);
                    // killing is decided before the extra boxing-punch damage is added, so it
                    // decides whether knockBack suppresses weak knockback on a lethal hit.
                    boolean killing = mob.getHearts() <= damage;
                    if (!action.noRecoil()) {
                        // Arrows and fire that deal no damage cause no knockback.
                        if ((!action.id().equals("arrow_touch") && !action.id().equals("fire"))
                                || damage != 0) {
                            knockBack(mob, scene, world, kbDir, action.knockback(), killing);
                        }
                        // A boxing punch knocks back a second time, and a third time with 2 extra
                        // damage if the target is airborne.
                        if (action.id().equals("boxing_punch")) {
                            knockBack(mob, scene, world, kbDir, action.knockback(), killing);
                            if (!mob.isGrounded()) {
                                knockBack(mob, scene, world, kbDir, action.knockback(), killing);
                                damage += 2;
                            }
                        }
                    }

                    // Called even with zero damage, so a blocked hit still stuns.
                    takeDamage(mob, damage, action.id(), kbDir, scene, world, attacker);
                    return;
                }
            }
        }
    }

    protected boolean canBulletInstakill(Mob mob) { return true; }

    protected boolean isFlammable() { return false; }

    protected boolean hasStunState(Mob mob) { return true; }

    /**
     * Mobs without a stun state go straight back to normal (state 0).
     */
    protected void stun(Mob mob, Scene scene, IWorld world) {
        if (hasStunState(mob)) {
            mob.setState(-7);
        } else {
            setStateNormal(mob, scene, world);
        }
    }

    /**
     * Positive damage first goes through checkDeath, which may kill the mob and end the call;
     * otherwise hearts drop, the hurt sound plays and the mob is stunned. Zero or negative damage
     * only stuns.
     */
    public void takeDamage(Mob mob, double damage, String actionId, Vec2D direction,
            Scene scene, IWorld world, Mob attacker) {
        if (damage > 0) {
            if (checkDeath(mob, scene, world, damage)) return;
            mob.takeDamage(damage);
            String sound = getHurtSound(mob);
            if (sound != null)
                world.playSound(sound, scene.id);

            stun(mob, scene, world);

        } else {
            stun(mob, scene, world);
        }
    }

    protected boolean checkDeath(Mob mob, Scene scene, IWorld world, double damage) {
        // almostEqual treats results within rounding of zero as lethal, e.g. 1.0 hearts minus
        // 0.9999999 damage.
        if (mob.getHearts()-damage <= 0 || Util.almostEqual(mob.getHearts()-damage, 0)) {
            mob.takeDamage(damage);
            setStateDying(mob, scene, world);
            return true;
        } else return false;
    }

    /**
     * Fetches the action constants from the asset JSON loader on every call; the knockback section
     * holds the impulse, friction and threshold values.
     */
    protected JSON actionConstants() {
        return Assets.getInstance().getLoader(JSONLoader.class).get("/actions/constants.json");
    }

    protected JSON knockbackConstants() {
        return actionConstants().get("knockback");
    }

    /**
     * Sets the mob's velocity to the direction times impulse times strength and sets the friction;
     * handlePhysics then applies and decays it each tick. A lethal hit whose impulse is below the
     * death threshold causes no knockback, and a strong enough impulse also launches a jump when
     * canJump allows.
     */
    public void knockBack(Mob mob, Scene scene, IWorld world, Vec2D kbDir, double strength, boolean killing) {
        if (!mob.isKnockbackable()) return;
        PhysicsComponent physics = mob.getPhysics();
        double kb = knockbackConstants().getDouble("impulse") * strength;
        double friction = knockbackConstants().getDouble("friction");
        if (killing && kb < knockbackConstants().getDouble("knockbackOnDeathImpulseThreshold"))
            return;
        mob.setPhysics(physics.setVelocity(kbDir.multiply(kb))
                .setFriction(friction));
        if (canJump(world, mob) && kb >=
                knockbackConstants().getDouble("jumpImpulseThreshold")) {
            mob.setZVelocity(knockbackConstants().getDouble("jumpImpulse"));
        }
    }

    private PlayerData getPlayerData(Scene scene, IWorld world) {
        return null;
    }

    /**
     * Removes the mob and places its drop. A boss death adds one to the player data's counter for
     * each player mob in the scene.
     */
    public void die(Mob mob, Scene scene, IWorld world) {
        world.killMob(mob);

        placeDrops(mob, scene, world);

        if (mob.isBoss()) {
            for (PlayerMob p : scene.getPlayerMobs()) {
                PlayerData pd = world.getPlayerData();

                pd.setArchangelMurders(pd.getArchangelMurders() + 1);
            }
        }
    }

    protected GameItem bossDrop(Mob mob, Scene scene, IWorld world) { return null; }

    /**
     * Default drop choice; null means placeDrops adds nothing unless the mob has a custom drop.
     */
    protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world) { return null; }

    /**
     * Reads a world variable, treating a missing one as false.
     */
    private boolean werebunsEnabled(IWorld world) {
        JSON res = world.getVar("werebunsEnabled", new JSON(Boolean.valueOf(false)));
        return res.asBoolean();
    }

    /**
     * A custom drop takes priority over chooseDrop. The pickup gets the mob id plus "-drop" and
     * starts at height 0.25 at the mob's position. Important items go into the matching scene of
     * the quest persist when one exists, otherwise into the current scene.
     */
    public void placeDrops(Mob mob, Scene scene, IWorld world) {
        GameItem item = null;
        if (mob.getCustomDrop() != null) item = mob.getCustomDrop();
        if (item == null) item = chooseDrop(mob, scene, world);
        if (item == null) return;
        PickupMob pickup = new PickupMob(mob.id+"-drop", item);
        pickup.setPosition(mob.getPosition());
        pickup.setZ(0.25);
        if (item.isImportant()) {
            Persist persist = world.getPersist(Persist.Kind.QUEST);
            if (persist != null) {
                Scene overdropScene = persist.getScene(scene.id);
                if (overdropScene != null) scene = overdropScene;
            }
        }
        scene.addMob(pickup);
    }

    public int getDeathDuration(Mob mob) { return DEATH_DURATION; }

    /**
     * The dying state lasts getDeathDuration before die removes the mob.
     */
    public void handleStateDying(Mob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > getDeathDuration(mob)) {
            die(mob, scene, world);
        }
    }

    protected double slipDurationMultiplier() { return 1.0; }

    /**
     * If the mob has left the hole or water it returns to normal. Otherwise each tick it is pulled
     * half way toward its tile centre, scaled by speed through step. Example: x=3.2 asks for +0.15
     * before speed.
     */
    public void handleStateSlipping(Mob mob, Scene scene, IWorld world) {
        boolean isHole = curBlockIsHole(mob, scene);
        boolean isWater = curBlockIsWater(mob, scene, world);
        boolean isDeepWater = curBlockIsDeepWater(mob, scene);
        if (!isHole && !isWater) {
            setStateNormal(mob, scene, world);
            return;
        }
        int i = (int) mob.getX();
        int j = (int) mob.getY();
        double correctDx = (i+0.5 - mob.getX()), correctDy = (j+0.5 - mob.getY());
        step(mob, scene, world, new Vec2D(correctDx / 2, correctDy / 2));
        double slipTimeFactor = slipDurationMultiplier();
        // The speed effect shortens the slip. Example: 100 / 1.5 ≈ 66.7 with the default
        // multiplier.
        if (mob.getEffects().has(SpeedEffect.instance())) slipTimeFactor /= 1.5;
        if (isHole) {
            if (mob.getStateDuration() > SLIP_DURATION * slipTimeFactor) {
                setStateFalling(mob, scene, world);
            }
        } else {
            assert isWater;
            // Deep water ends the slip at once; shallow water waits out the slip time, then swims
            // with a splash if the mob can swim, or sinks if not.
            if (isDeepWater || mob.getStateDuration() > WATER_SLIP_DURATION * slipTimeFactor) {
                if (canSwim(mob, scene, world) && !isDeepWater) {
                    setStateSwimming(mob, scene, world);
                    world.playSound(SoundConfigRegistry.usageKey(
                            "/mobs/genericSlipSplash"), scene.id);
                    ParticleEffectMob splash = new ParticleEffectMob(mob.id+"-splash",
                            0);
                    splash.setState(-4);
                    splash.setPosition(mob.getPosition());
                    scene.addMob(splash);
                } else {
                    setStateSinking(mob, scene, world);
                }
            }
        }
    }

    /**
     * Sets state -4, which handleStateSinking times out, and plays the sink splash.
     */
    protected void setStateSinking(Mob mob, Scene scene, IWorld world) {
        mob.setState(-4);
        world.playSound(SoundConfigRegistry.usageKey(
            "/mobs/genericSinkSplash"), scene.id);
    }

    protected void setStateSwimming(Mob mob, Scene scene, IWorld world) {
        mob.setState(-5);
    }

    /**
     * Sinks when the mob cannot swim or is on deep water. Leaving water, or rising to height 1/16
     * or more, ends swimming.
     */
    protected void handleStateSwimming(Mob mob, Scene scene, IWorld world) {
        if (!canSwim(mob, scene, world) || curBlockIsDeepWater(mob, scene)) {
            setStateSinking(mob, scene, world);
        } else if (!curBlockIsWater(mob, scene, world) || mob.getZ() >= 1/16.0) {
            stopSwimming(mob, scene, world);
        }
    }

    protected boolean isSwimming(Mob mob) {
        return mob.getState()==-5;
    }

    protected void stopSwimming(Mob mob, Scene scene, IWorld world) {
        setStateNormal(mob, scene, world);
    }

    /**
     * After SINK_DURATION a swimmer on shallow water comes back up to swimming; any other mob dies
     * through fallDeath.
     */
    public void handleStateSinking(Mob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > SINK_DURATION) {
            if (canSwim(mob, scene, world) && !curBlockIsDeepWater(mob, scene))
                setStateSwimming(mob, scene, world);
            else
                fallDeath(mob, scene, world);
        }
    }

    /**
     * Row offset added to the mob's y when finding its current block and when snapping a fall; the
     * default is 0.
     */
    protected double getYCorrection() { return 0; }

    /**
     * Snaps the mob to the centre of its tile before the fall. Example: (3.8, 5.2) with no
     * correction becomes (3.5, 5.5).
     */
    protected void setStateFalling(Mob mob, Scene scene, IWorld world) {
        int i = (int) mob.getX();
        int j = (int) (mob.getY() + getYCorrection());
        mob.setPosition(new Vec2D(i+0.5, j+0.5));
        mob.setState(-3);
        world.playSound(SoundConfigRegistry.usageKey("/mobs/genericFalling"),
            scene.id);
    }

    public void handleStateFalling(Mob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > FALL_DURATION) {
            fallDeath(mob, scene, world);
        }
    }

    /**
     * Removes the mob directly, so die is not run and no drop is placed.
     */
    protected void fallDeath(Mob mob, Scene scene, IWorld world) {
        world.killMob(mob);
    }

    /**
     * Slipping clears actions, so a slipping mob deals no damage.
     */
    protected void setStateSlipping(Mob mob, Scene scene, IWorld world) {
        mob.setState(-2);
        mob.getActions().clear();
    }

    private Block getCurrentBlockCorrected(Mob mob, Scene scene) {
        return scene.getBlockBounded(
                (int) mob.getX(),
                (int) (mob.getY() + getYCorrection()));
    }

    /**
     * Off-screen positions never count as holes.
     */
    protected boolean curBlockIsHole(Mob mob, Scene scene) {
        if (!isOnScreen(mob, scene)) return false;
        return getCurrentBlockCorrected(mob, scene).isHole();
    }

    /**
     * A glitch tile counts only while glitch-walkable; shallow and deep water both count.
     */
    protected boolean curBlockIsWater(Mob mob, Scene scene, IWorld world) {
        Block b = getCurrentBlockCorrected(mob, scene);
        if (b.isGlitch() && !glitchWalkable(world, scene, mob, (int) mob.getX(), (int) mob.getY())) {
            return false;
        }
        return b.isWater() || b.isDeepWater();
    }

    protected boolean curBlockIsDeepWater(Mob mob, Scene scene) {
        if (!isOnScreen(mob, scene)) return false;
        return getCurrentBlockCorrected(mob, scene).isDeepWater();
    }

    protected boolean canSink(Mob mob) { return true; }

    protected boolean canSwim(Mob mob, Scene scene, IWorld world) { return false; }

    /**
     * Deep water sinks the mob immediately; holes and sinkable shallow water start a slip first.
     */
    protected void checkFall(Mob mob, Scene scene, IWorld world) {
        if (curBlockIsHole(mob, scene) ||
                (curBlockIsWater(mob, scene, world) && canSink(mob))) {
            if (getCurrentBlockCorrected(mob, scene).isDeepWater())
                setStateSinking(mob, scene, world);
            else
                setStateSlipping(mob, scene, world);
        }
    }

    protected boolean affectedByGravity(Mob mob) {
        return mob.isAffectedByGravity();
    }

    /**
     * Pins a grounded mob at height 0 with no vertical velocity.
     */
    protected void handleGravityGrounded(Mob mob, Scene scene, IWorld world) {
        if (mob.getZ() != 0.0) mob.setZ(0);
        if (mob.getZVelocity() != 0.0) mob.setZVelocity(0);
    }

    /**
     * True only while handlePhysics moves the mob; the finally block resets it even if a step
     * throws.
     */
    public boolean physicalMovement = false;

    /**
     * Set only during frozenTick so that handlePhysics is skipped.
     */
    private boolean frozen;
    /**
     * Steps x and then y. A blocked axis reverses that velocity component scaled by bounciness and
     * lifts the z velocity to at least its size. Acceleration is added and friction applied
     * afterwards. Example: friction 0.2 turns velocity 1 into 0.8, then 0.64.
     */
    protected void handlePhysics(Mob mob, Scene scene, IWorld world) {
        if (frozen) return;
        try {
            physicalMovement = true;
            PhysicsComponent ph = mob.getPhysics();
            Vec2D vel = ph.velocity();
            if (!vel.isZero()) {
                boolean moved = stepBy(mob, scene, world, vel.x, 0);
                if (!moved) {
                    vel = new Vec2D(vel.x*-ph.bounciness(), vel.y);
                    mob.setZVelocity(Math.max(mob.getZVelocity(),
                            Math.abs(vel.x)));
                }
                moved = stepBy(mob, scene, world, 0, vel.y);
                if (!moved) {
                    vel = new Vec2D(vel.x, vel.y*-ph.bounciness());
                    mob.setZVelocity(Math.max(mob.getZVelocity(),
                            Math.abs(vel.y)));
                }
            }
            if (!ph.acceleration().isZero()) {
                vel = vel.add(ph.acceleration());
            }
            if (ph.friction() > 0) {
                vel = vel.multiply(1 - ph.friction());
            }
            mob.setPhysics(ph.setVelocity(vel));
        } finally {
            physicalMovement = false;
        }
    }

    protected double minZ(Mob mob) { return 0.0; }

    /**
     * Height is integrated first and never drops below minZ, and downward velocity is cleared at
     * the floor. Gravity then resets grounded mobs or pulls airborne ones, and hovering mobs are
     * held at height 0.5 or above.
     */
    protected void handleGravity(Mob mob, Scene scene, IWorld world) {
        if (mob.getZ() > minZ(mob) || mob.getZVelocity() > 0) {
            mob.setZ(Math.max(minZ(mob), mob.getZ()+mob.getZVelocity()));
        } else if (mob.getZVelocity() < 0) {
            mob.setZVelocity(0.0);
        }
        if (!affectedByGravity(mob))
            return;
        if (mob.isGrounded()) {
            handleGravityGrounded(mob, scene, world);
        } else {
            mob.setZVelocity(mob.getZVelocity()-mob.getPhysics().gravity());
        }
        if (mob.getEffects().has(HoverEffect.instance()) && mob.getZ() < 0.5) {
            mob.setZ(0.5);
            mob.setZVelocity(0);
        }
    }

    /**
     * Burning costs 0.5 hearts whenever canTakeDamage allows it, unless the mob resists fire.
     */
    protected void handleFire(Mob mob, Scene scene, IWorld world) {
        if (mob.isOnFire() && !mob.getEffects().has(FireResistanceEffect.instance())
                && canTakeDamage(mob, scene, world))
            takeDamage(mob, 0.5, "burn", new Vec2D(0,0), scene, world, null);
    }

    /**
     * Hovering mobs at height 0.5 or less may jump as if grounded.
     */
    public boolean canJump(IWorld world, Mob mob) {
        if (mob.isGrounded()) return true;
        if (mob.getEffects().has(HoverEffect.instance()) &&
                mob.getZ() <=0.5) {
            return true;
        }
        return false;
    }

    /**
     * A grounded jump leaves maxJumps-1 air jumps and each air jump uses one. Example: with
     * maxJumps 2, a ground jump leaves 1, an air jump leaves 0, and the next attempt returns
     * false.
     */
    public boolean setJumping(IWorld world, Mob mob, int maxJumps) {
        boolean grounded = canJump(world, mob);
        if (!grounded && mob.getJumpsAllowed() <= 0) {
            return false;
        } else {
            mob.setZVelocity(mob.getJumpVelocity());
            if (grounded) {
                mob.setJumpsAllowed(maxJumps - 1);
            } else {
                mob.setJumpsAllowed(mob.getJumpsAllowed() - 1);
            }
            return true;
        }
    }

    /**
     * Runs the normal tick with physics skipped; finally clears the flag even on exceptions.
     */
    @Override
    public void frozenTick(Mob mob, Scene scene, IWorld world) {
        try {
            frozen = true;
            tickCommon(mob, scene, world);
        } finally {
            frozen = false;
        }
    }

    /**
     * Physics, gravity and fire run in every state. States -1 to -4 only run their own handler,
     * which skips fall, damage and pickup checks. Effects tick for every state, and transient
     * effects may spawn bubbles. fixOffEdge runs last.
     */
    public void tickCommon(Mob mob, Scene scene, IWorld world) {
        handlePhysics(mob, scene, world);
        handleGravity(mob, scene, world);
        handleFire(mob, scene, world);

        if (mob.getState() == -1) {
            handleStateDying(mob, scene, world);
        } else if (mob.getState() == -3) {
            handleStateFalling(mob, scene, world);
        } else if (mob.getState() == -4) {
            handleStateSinking(mob, scene, world);
        } else if (mob.getState() == -2) {
            handleStateSlipping(mob, scene, world);
        } else {

            if (isSwimming(mob)) {
                handleStateSwimming(mob, scene, world);
            } else if (mob.getState() == -6) {
                handleStateDiving(mob, scene, world);
            } else if (mob.getState() == -7) {
                handleStateStunned(mob, scene, world);
            }

            // checkElectricalForce returns false, so the fall check always runs after any
            // electrical push.
            if (!checkElectricalForce(mob, scene, world)) {
                if (canFall(mob) && mob.isGrounded()) {
                    checkFall(mob, scene, world);
                }
            }

            if (canTakeDamage(mob, scene, world)) {
                checkForDamage(mob, scene, world);
            }

            if (canPickup(mob, scene, world)) {
                checkForPickups(mob, scene, world);
            }
        }

        for (ActiveEffect effect : mob.getEffects()) {
            effect.tick(world, scene, mob);
        }

        for (ActiveEffect transient_ : mob.getEffects().transientEffects()) {
            if (discreteBubbleDistEvent(transient_.getDuration())) {
                createBubble(scene, mob, transient_.getColor());
            }
        }

        fixOffEdge(mob, scene, world);
    }

    /**
     * Moves a hovering mob that reached the outer ring of tiles 0.25 back inward per tick, because
     * walkable lets non-evil hovering mobs go anywhere.
     */
    protected void fixOffEdge(Mob mob, Scene scene, IWorld world) {
        if (mob.getEffects().has(HoverEffect.instance()) &&
                everythingWalkableWithHover() &&
                onScreenEdge(scene, (int) mob.getX(), (int) mob.getY())) {

            if ((int) mob.getX() <= 0)
                mob.setX(mob.getX() + 0.25);
            if ((int) mob.getY() <= 0)
                mob.setY(mob.getY() + 0.25);
            if ((int) mob.getX() >= scene.getWidth()-1)
                mob.setX(mob.getX() - 0.25);
            if ((int) mob.getY() >= scene.getHeight()-1)
                mob.setY(mob.getY()-0.25);
        }
    }

    protected void createBubble(Scene scene, Mob mob, Pindxed color) {
        ParticleEffectMob bubble = new ParticleEffectMob(
                scene.makeMobId(), 65);
        // Spreads bubbles randomly up to 0.5 in each direction around the mob, at the mob's
        // height.
        bubble.setPosition(mob.getPosition().add(Math.random()-0.5, Math.random()-0.5));
        bubble.setZ(mob.getZ());
        bubble.setColor(color);
        scene.addMob(bubble);
    }

    /**
     * Fires when dist is a multiple of t=5+dist/100 (integer division), or for any dist below 3t.
     * Example: dist 10 gives t=5 and fires since 10<15; dist 250 gives t=7 and does not; dist 252
     * fires.
     */
    protected boolean discreteBubbleDistEvent(int dist) {
        int t = 5 + dist/100;
        return (dist % t == 0) || (dist < 3*t);
    }

    public void setStateNormal(Mob mob, Scene scene, IWorld world) {
        mob.setState(0);
    }

    public double random(Mob mob) {
        return randomObject(mob).nextDouble();
    }

    /**
     * The counter increases before the seed is built, so two calls in the same tick get different
     * generators.
     */
    public Random randomObject(Mob mob) {
        // deterministic: seeded by the mob id, the number of random choices
        // the mob has made so far and the seconds since its last damage.
        mob.incRandomChoices();
        return RandUtil.deterministicObj(mob.id+"-"+mob.getRandomChoices()+"-"+(mob.timeSinceLastDamage()/1000));
    }

    /**
     * The mob and pickup must be within 0.5 height of each other. A body overlap always picks up.
     * A player in state 1 whose state is at least as old as the pickup cannot collect it with an
     * action; otherwise any action that can pick up items and overlaps it does.
     */
    protected boolean pickupPickedUp(Mob mob, PickupMob pickup) {
        if (Math.abs(mob.getZ() - pickup.getZ()) > 0.5) return false;
        Collidable2D pickupBounds = CollidableUtil.translate(
                pickup.getBounds(), pickup.getPosition());
        // intersects!
        if (Collision2D.collide(
                CollidableUtil.translate(mob.getBounds(), mob.getPosition()),
                pickupBounds) != null) return true;
        if (mob instanceof PlayerMob && mob.getState()==1
                && mob.getStateDuration() >= pickup.getStateDuration()) return false;

        for (Action a : mob.getActions()) {
            if (!a.canPickupItems()) continue;
            if (Collision2D.collide(CollidableUtil.translate(
                    a.getShape(mob), mob.getPosition()), pickupBounds) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests every pickup mob in the scene that can be picked up and hands each overlap to
     * doPickup; with canPickup false by default, nothing is collected.
     */
    protected void checkForPickups(Mob mob, Scene scene, IWorld world) {
        if (!canPickup(mob, scene, world)) return;
        for (Mob other : scene.getMobs()) {
            if (!(other instanceof PickupMob)) continue;
            PickupMob pickup = (PickupMob) other;
            if (pickup.canBePickedUp() && pickupPickedUp(mob, pickup)) {
                doPickup(mob, scene, world, pickup);
            }
        }
    }

    protected void doPickup(Mob mob, Scene scene, IWorld world, PickupMob pickup) {}

    protected boolean canPickup(Mob mob, Scene scene, IWorld world) { return false; }

    protected void setStateDiving(Mob mob, Scene scene, IWorld world) {
        mob.setState(-6);
    }

    /**
     * Swimming rules still apply while diving, so a diver can sink or leave the water; after
     * DIVE_DURATION it returns to swimming.
     */
    protected void handleStateDiving(Mob mob, Scene scene, IWorld world) {
        handleStateSwimming(mob, scene, world);

        if (mob.getStateDuration() > DIVE_DURATION) {
            setStateSwimming(mob, scene, world);
        }
    }

    /**
     * How long state -7 lasts before recoverFromStun returns the mob to normal.
     */
    protected long getStunDuration(Mob mob) { return 500; }

    protected void handleStateStunned(Mob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > getStunDuration(mob)) {
            recoverFromStun(mob, scene, world);
        }
    }

    protected void recoverFromStun(Mob mob, Scene scene, IWorld world) {
        setStateNormal(mob, scene, world);
    }

    /**
     * Gives the projectile a new ActiveEffect for each attacker effect whose definition is marked
     * to copy, built from the definition rather than the attacker's instance.
     */
    protected void copyEffectsToProjectile(Mob attacker, Mob projectile) {
        for (ActiveEffect e : attacker.getEffects()) {
            if (e.defn().copyToProjectiles())
                projectile.getEffects().add(new ActiveEffect(e.defn(), false, null));
        }
    }
}
