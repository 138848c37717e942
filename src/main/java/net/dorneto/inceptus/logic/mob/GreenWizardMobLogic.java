/*
 * Extends the skeleton behaviour with teleporting. After each shot, and whenever stunned, the
 * wizard enters state 2 and waits DURATION_TELEPORT. It then jumps to a random tile in its nearest
 * enemy's row or column and spends state 3 reappearing before going back to normal. Its shot is a
 * flame arrow. Its drop is nothing, or else ammo for a weapon the player holds, with a coin as
 * fallback.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.ArrowMob;
import net.dorneto.inceptus.model.mob.Mob;

public class GreenWizardMobLogic extends SkeletonMobLogic {

    public static final int DURATION_TELEPORT = 500;
    public static final double SUICIDE_RATE = 0.1;

    @Override
    protected void stun(Mob mob, Scene scene, IWorld world) {
        setStateTeleportingOut(mob, scene, world);
    }
    public void setStateTeleportingOut(Mob mob, Scene scene, IWorld world) {
        mob.setState(2);
    }
    protected boolean teleportable(IWorld world, Scene scene, Mob mob, int x, int y) {
        if (!walkable(world, scene, mob, x, y))
            return false;
        // Each walkable candidate tile gets its own SUICIDE_RATE chance of being accepted even
        // over a hole or water.
        if (random(mob) < SUICIDE_RATE)
            return true;

        Block b = scene.getBlockBounded(x, y);
        return !b.isHole() && !b.isWater();
    }
    public void handleStateTeleportingOut(Mob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > DURATION_TELEPORT) {
            Enemy e = getNearestEnemy(scene, mob);
            if (e != null) {
                Vec2D p = e.mob.getPosition();
                // Candidate tiles are taken from the truncated enemy position.
                Vec2I t = new Vec2I((int)p.x, (int)p.y);
                List<Vec2I> ps = new ArrayList<>();
                for (int x = 0; x < scene.getWidth(); x++) {
                    // Tiles within 2 of the enemy are skipped: with the enemy at x 5, only x up to
                    // 2 and from 8 are tried on that row.
                    if (Math.abs(x - t.x) < 3)
                        continue;
                    if (teleportable(world, scene, mob, x, t.y))
                        ps.add(new Vec2I(x, t.y));
                }
                for (int y = 0; y < scene.getHeight(); y++) {
                    if (Math.abs(y - t.y) < 3)
                        continue;
                    if (teleportable(world, scene, mob, t.x, y))
                        ps.add(new Vec2I(t.x, y));
                }
                // With no enemy or no candidate the wizard stays where it is, but still plays the
                // warp sound and moves on to teleporting in.
                if (ps.size() != 0) {
                    t = ps.get((int)(ps.size()*random(mob)));
                    // Adding 0.5 centres the mob on the chosen tile.
                    mob.setPosition(new Vec2D(t.x+0.5, t.y+0.5));
                }
            }

            world.playSound("small_warp", scene.id);
            setStateTeleportingIn(mob, scene, world);
        }
    }
    public void setStateTeleportingIn(Mob mob, Scene scene, IWorld world) {
        mob.setState(3);
    }
    public void handleStateTeleportingIn(Mob mob, Scene scene, IWorld world) {
        if (mob.getStateDuration() > DURATION_TELEPORT)
            setStateNormal(mob, scene, world);
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world) {
        // The skeleton logic runs first, and states 2 and 3 are then handled here.
        super.tick(mob, scene, world);
        if (mob.getState() == 2)
            handleStateTeleportingOut(mob, scene, world);
        else if (mob.getState() == 3)
            handleStateTeleportingIn(mob, scene, world);
    }

    @Override
    public void fireArrow(Mob mob, Scene scene, IWorld world) {
        String id = scene.makeMobId(mob.id+"-fire");
        Direction dir = mob.getDirectionFacing();
        int x = (int)(mob.getX() + dir.x), y = (int)(mob.getY() + dir.y);
        // The tile one step ahead in the facing direction must be walkable.
        boolean w = !walkable(world, scene, mob, x, y);
        // A shot is made only if no mob with this id is already in the scene.
        if (scene.getMob(id) == null && !w) {
            ArrowMob fire = new ArrowMob(id, mob.getDirectionFacing(),
                                         ArrowMob.Kind.FLAME);
            fire.setPosition(mob.getPosition());
            fire.setAlignment(mob.getAlignment());
            copyEffectsToProjectile(mob, fire);
            scene.addMob(fire);
            world.playSound("fireball", scene.id);
        }
    }
    @Override
    protected void choosePostFireState(Mob mob, Scene scene, IWorld world) {
        setStateTeleportingOut(mob, scene, world);
    }
    @Override
    protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world) {
        // Nothing drops when r is 0.5 or more. Otherwise r is doubled before each check, so once
        // it passes 0.5 the first owned weapon from that point wins. For r 0.1 the checks see 0.2
        // and 0.4 (both skipped), then 0.8, giving cross-bomb ammo if owned, otherwise mine ammo,
        // otherwise a coin.
        double r = random(mob);
        if (r < 0.5) {
            r *= 2;
            // With no player in the scene, nothing drops.
            if (scene.getNearestPlayer(mob.getPosition()) == null)
                return null;
            Inventory inv = world.getPlayerData().getInventory();
            if (r > 0.5 && inv.containsAny("BOMBS"))
                return ItemRegistry.generate("BOMB_AMMO");
            r *= 2;
            if (r > 0.5 && inv.containsAny("KAMIKAZE"))
                return ItemRegistry.generate("KAMIKAZE_AMMO");
            r *= 2;
            if (r > 0.5 && inv.containsAny("CROSS_BOMBS"))
                return ItemRegistry.generate("CROSS_BOMB_AMMO");
            r *= 2;
            if (r > 0.5 && inv.containsAny("MINES"))
                return ItemRegistry.generate("MINE_AMMO");
            r *= 2;
            return ItemRegistry.generate("COIN");
        }
        return null;
    }
}
