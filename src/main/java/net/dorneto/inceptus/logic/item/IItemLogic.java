package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;

/**
 * Pickup hooks run as before, during, then after the item moves to the inventory. The use button
 * drives onUse, then onHold each frame, then onRelease. Overrides of onUse receive justPressed
 * under the name smallUse, and several of them act only when it is true.
 */
public interface IItemLogic {

    /** Called on the scene prior to a player picking up the item.
     */
    void onBeforePickUp(GameItem gi, IWorld w, Mob holder, PlayerData pd, IMobLogic mLogic);

    /**
     * Called immediately before the item is removed from the world and added to the player's inventory.
     */
    void onPickUp(GameItem gi, IWorld w, Mob holder, PlayerData pd, IMobLogic mLogic);

    /**
     * Called immediately after the item is removed from the world and added to the player's inventory.
     */
    void onAfterPickUp(GameItem gi, IWorld w, Mob holder, PlayerData pd, IMobLogic mLogic);

    /**
     * Called when the player presses the button or tries to use the item, without holding it down.
     */
    void onUse(GameItem gi, IWorld w, Mob holder, PlayerData pd, IMobLogic mLogic, boolean justPressed);

    /**
     * Called every frame while the button for using the item is being held down.
     */
    void onHold(GameItem gi, IWorld w, Mob holder, PlayerData pd, IMobLogic mLogic);

    /**
     * Called when the player releases the button or tries to stop using the item.
     */
    void onRelease(GameItem gi, IWorld w, Mob holder, PlayerData pd, IMobLogic mLogic);

    /**
     * Called immediately before the item is unequipped or dropped.
     */
    void onUnequip(GameItem gi, IWorld w, Mob holder, PlayerData pd);

    /**
     * Called if the player presses the use-item button, and exactly one other item is equipped.
     * Return true if the combined use should replace the regular use, or false
     * if it should occur in addition to the regular use.
     */
    boolean onCombinedUse(GameItem gi, IWorld w, Mob holder, PlayerData pd,
            IMobLogic mLogic, boolean justPressed);
    /**
     * Tells whether this item supports onCombinedUse at all. The return value of onCombinedUse
     * decides whether it replaces or adds to the regular use.
     */
    boolean hasCombinedUse();

    /** Called every frame when this item is bound to a button. */
    void onBoundTick(GameItem gi, IWorld w, Mob holder, PlayerData pd, IMobLogic mLogic);

    /** Return true if this item should be activated immediately when found, instead of being
     * added to the player's inventory. */
    boolean isInstantUse();

}
