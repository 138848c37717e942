/*
 * Bow with a windup. A press starts the primary action when the bow has arrows, or runs the
 * secondary attack when it has none. Release ends the "bow_windup" action and fires an arrow of
 * the configured kind, using high-power overrides and sound if the windup was flashing. If no
 * arrow can be fired, it falls back to the secondary attack, and each successful shot uses one
 * ammo. A combined use fires a held bomb or potion as an arrow.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.ArrowMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class BowScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob mob,
                      PlayerData data, IMobLogic mobLogic, boolean pressed) {
        // While "bow_windup" is on the mob, further presses are ignored.
        if (mob.getActions().has("bow_windup")) {
            // already winding up
            return;
        }
        // Holding any object blocks normal bow use.
        if (mob.getHolding() != null) {
            return;
        }

        // Any nonzero argument counts as having arrows, including -1 for unlimited.
        if (item.getArgument() != 0 && pressed) {
            // start winding up; the arrow is fired on release
            ((PlayerMobLogic)mobLogic).activateTool(world,
                    (PlayerMob)mob, item, "primaryAction");
            return;
        }
        // Reached only with zero arrows, so a press goes straight to the secondary attack.
        if (pressed) {
            ((PlayerMobLogic)mobLogic).activateTool(world,
                    (PlayerMob)mob, item, "secondaryAction");
        }
    }

    @Override
    public void onRelease(GameItem item, IWorld world, Mob mob,
                          PlayerData data, IMobLogic mobLogic) {
        String actionId = "bow_windup";
        // A release with no windup in progress, such as after a secondary attack, does nothing.
        if (!mob.getActions().has(actionId)) {
            return;
        }
        Action windupAction = mob.getActions().get(actionId);
        mob.getActions().remove(actionId);
        // State 8 is reset to 0 only when the mob is in it, so other states are left alone.
        if (mob.getState() == 8) {
            mob.setState(0);
        }

        ArrowMob.Kind kind = item.getConfig().get(JSONUtil.cEnum(ArrowMob.Kind.class), "arrowKind");
        String sound = windupAction.config().optString("normalSound");
        JSON overrides = null;
        // A flashing windup replaces both the sound and the arrow overrides; otherwise the
        // overrides stay null.
        if (windupAction.flashing()) {
            overrides = windupAction.config().opt("highPowerArrowOverrides");
            sound = windupAction.config().optString("highPowerSound");
        }

        // With argument 0, the || stops evaluation, so fireArrow is never called.
        if ((item.getArgument() == 0) ||
                ((PlayerMobLogic)mobLogic).fireArrow(world, mob, kind, overrides) == null) {
            // no arrows or fire isnt possible, activate secondary attack
            ((PlayerMobLogic)mobLogic).activateTool(world,
                    (PlayerMob)mob, item, "secondaryAction");
        } else {
            // Ammo is spent only after a successful shot, and reduceAmmo leaves -1 untouched.
            reduceAmmo(world.getPlayer(), item, 1);
            world.playSound(sound, data.getCurrentScene());
        }
    }

    @Override
    public void onUnequip(GameItem item, IWorld world, Mob mob,
                          PlayerData data) {
        super.onUnequip(item, world, mob, data);

        // After the base class removes the action ids, state 8 is also cleared, so unequipping
        // during a windup does not leave the mob in it.
        if (mob.getState() == 8) {
            mob.setState(0);
        }
    }

    @Override
    public boolean hasCombinedUse() {
        return true;
    }

    @Override
    public boolean onCombinedUse(GameItem item, IWorld world, Mob mob,
                                 PlayerData data, IMobLogic mobLogic, boolean pressed) {
        if (pressed) {
            // Only the press event fires; combineArrow's result reports whether an arrow came out.
            return combineArrow(world, mob, data, mobLogic);
        } else {
            return false;
        }
    }

}
