/*
 * Default behaviour for equippable tools, for subclasses to build on. Picking one up adds it to
 * the inventory, may bind it to the sword or shield slot, and plays its sound. Press, hold and
 * release map to the item config's "primaryAction", "secondaryAction" and "tertiaryAction"
 * entries, each run through PlayerMobLogic.activateTool. These handlers cast the mob logic and mob
 * to the player types, so they only work for the player mob. Unequipping removes every configured
 * action id from the mob, and two protected helpers serve subclasses: combined arrow firing and
 * ammo reduction.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.ArrowMob;
import net.dorneto.inceptus.model.mob.LiftableObject;
import net.dorneto.inceptus.model.mob.LiftablePotion;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Key;
import net.dorneto.json.JSON;

public class BaseEquipmentScript implements IItemLogic {

    @Override
    public void onBeforePickUp(GameItem item, IWorld world, Mob mob,
                               PlayerData data, IMobLogic mobLogic) {
        // do nothing
    }

    @Override
    public void onAfterPickUp(GameItem item, IWorld world, Mob mob,
                              PlayerData data, IMobLogic mobLogic) {
        // do nothing
    }

    @Override
    public void onPickUp(GameItem item, IWorld world, Mob mob,
                         PlayerData data, IMobLogic mobLogic) {
        Inventory inv = data.getInventory();
        inv.give(item);

        // The sword slot is checked first, so an item listing both slots is bound only to the
        // sword.
        if (item.getBindSlots().contains(Key.ACTION_SWORD)) {
            inv.setBinding(Key.ACTION_SWORD, item);
        } else if (item.getBindSlots().contains(Key.ACTION_SHIELD)) {
            inv.setBinding(Key.ACTION_SHIELD, item);
        }

        // The sound plays in the scene derived from the picking mob's id.
        world.playSound(item.getPickUpSound(), IdUtils.parentSceneId(mob.id));
    }

    @Override
    public boolean isInstantUse() {
        return false;
    }

    /** Subclasses can override to provide overrides for the primary
     * action config. Used e.g. by CaneSomaliaScript. */
    protected JSON useOverrides(GameItem item) {
        return JSON.object();
    }

    /** Subclasses can override to provide overrides for the secondary
     * action config when held. */
    protected JSON holdOverrides(GameItem item) {
        return JSON.object();
    }

    @Override
    public void onUse(GameItem item, IWorld world, Mob mob,
                      PlayerData data, IMobLogic mobLogic, boolean pressed) {
        // Fires only on the press event; the release call of onUse (pressed false) does nothing
        // here.
        if (item.getConfig().has("primaryAction") && pressed) {
            ((PlayerMobLogic)mobLogic).activateTool(world,
                    (PlayerMob)mob, item, "primaryAction", useOverrides(item));
        }
    }

    @Override
    public void onHold(GameItem item, IWorld world, Mob mob,
                       PlayerData data, IMobLogic mobLogic) {
        // Has no pressed flag, so activateTool runs on every onHold call while the config has a
        // secondary action.
        if (item.getConfig().has("secondaryAction")) {
            ((PlayerMobLogic)mobLogic).activateTool(world,
                    (PlayerMob)mob, item, "secondaryAction",
                    holdOverrides(item));
        }
    }

    @Override
    public void onRelease(GameItem item, IWorld world, Mob mob,
                          PlayerData data, IMobLogic mobLogic) {
        if (item.getConfig().has("secondaryAction")) {
            // The action is read before deactivateTool, so the flashing check below uses what was
            // fetched while the tool was still active.
            Action action = mob.getActions().get(
                    item.getConfig().get("secondaryAction").getString("id"));
            ((PlayerMobLogic)mobLogic).deactivateTool(world,
                    (PlayerMob)mob, item, "secondaryAction");
            // The tertiary action runs only when the secondary action was found on the mob and was
            // flashing at release; it uses the activateTool form without overrides.
            if (action != null && item.getConfig().has("tertiaryAction")) {
                if (action.flashing()) {
                    ((PlayerMobLogic)mobLogic).activateTool(world,
                            (PlayerMob)mob, item, "tertiaryAction");
                }
            }
        }
    }

    @Override
    public void onUnequip(GameItem item, IWorld world, Mob mob,
                          PlayerData data) {
        // Each of the three keys is checked on its own, so an item with only a primary action
        // removes just that action id.
        if (item.getConfig().has("primaryAction")) {
            String actionId = item.getConfig().get("primaryAction").getString("id");
            mob.getActions().remove(actionId);
        }
        if (item.getConfig().has("secondaryAction")) {
            String actionId = item.getConfig().get("secondaryAction").getString("id");
            mob.getActions().remove(actionId);
        }
        if (item.getConfig().has("tertiaryAction")) {
            String actionId = item.getConfig().get("tertiaryAction").getString("id");
            mob.getActions().remove(actionId);
        }
    }

    @Override
    public boolean hasCombinedUse() {
        return false;
    }

    @Override
    public void onBoundTick(GameItem item, IWorld world, Mob mob,
                            PlayerData data, IMobLogic mobLogic) {
        // do nothing
    }

    @Override
    public boolean onCombinedUse(GameItem item, IWorld world, Mob mob,
                                 PlayerData data, IMobLogic mobLogic, boolean pressed) {
        return false;
    }

    /**
     * Fires a missile arrow when a bomb is held, or a potion arrow carrying the held potion when a
     * potion is held. It returns true only when fireArrow produced an arrow; holding anything
     * else, or nothing, returns false.
     */
    protected boolean combineArrow(IWorld world, Mob mob,
                                   PlayerData data, IMobLogic mobLogic) {
        if (mob.getHolding() == LiftableObject.BOMB) {
            return ((PlayerMobLogic) mobLogic).fireArrow(world, mob, ArrowMob.Kind.MISSILE, null) != null;
        } else if (mob.getHolding() instanceof LiftablePotion) {
            TunicPotion mobPotion = ((LiftablePotion) mob.getHolding()).getPotion();
            ArrowMob arrow = ((PlayerMobLogic) mobLogic).fireArrow(world, mob, ArrowMob.Kind.POTION, null);
            if (arrow != null) {
                arrow.setPotion(mobPotion);
                // The potion arrow is set to NEUTRAL alignment after it is created, whatever
                // alignment fireArrow gave it.
                arrow.setAlignment(Mob.Alignment.NEUTRAL);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Lowers an AMMO-kind item's argument by n, but never below zero: with argument 2 and n 3 the
     * result is 0. Infinite consumables skip this entirely.
     */
    protected void reduceAmmo(LocalPlayer player, GameItem item, int n) {
        if (player.hasInfiniteConsumables()) {
            return;
        }
        // an argument of -1 means unlimited ammo
        if (item.getArgumentKind() == ItemDefinition.ArgumentKind.AMMO &&
                item.getArgument() != -1) {
            item.setArgument(Math.max(0, item.getArgument() - n));
        }
    }

}
