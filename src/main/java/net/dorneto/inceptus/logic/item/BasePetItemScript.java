/*
 * Base for consumable items used on a pet. onUse picks the target: a recruited pet mob in the
 * current scene, or else a pet taken from the player's pet collection with no mob. tryUse either
 * refuses or opens a yes/no menu. On confirmation, the subclass's apply runs, then one item is
 * taken from the inventory. evolve is a shared helper that changes a pet's kind, swaps its scene
 * mob, refills its hearts and announces the change. Pickup plays the item's sound and adds it to
 * the inventory without binding; the other hooks do nothing.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.logic.layer.menu.YesNoMenuLayer;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;

public abstract class BasePetItemScript implements IItemLogic {

    protected final void evolve(Scene scene, Pet pet, PetMob mob, Pet.Kind kind, LocalPlayer player) {
        // Captured first, so the message names the pet as it was before the kind changed.
        String oldName = pet.getName();
        pet.setKind(kind);
        // A null mob means the pet has no mob in the scene, so only its data is updated.
        if (mob != null) {
            scene.removeMob(mob.id);
            // The old mob is removed before the evolved one is added, and the new mob starts with
            // no interaction handler.
            PetMob newMob = kind.evolveMob(mob);
            newMob.setOnInteract(null);
            scene.addMob(newMob);
        }
        pet.setMaxHearts(kind.maxHearts);
        // Must follow setMaxHearts, so the hearts refill to the new kind's maximum rather than the
        // old one.
        pet.setHearts(pet.getMaxHearts());
        player.showTextBoxes(oldName + " evolved into " + kind.defaultName + "!");
    }

    /**
     * Accepts every pet by default; a subclass that returns false makes tryUse show a refusal text
     * instead of the menu.
     */
    protected boolean isApplicablePet(Pet pet) {
        return true;
    }

    protected abstract void apply(final GameItem item, final IWorld world, final Scene scene,
                                  final PlayerMob playerMob, final Pet pet, final PetMob petMob,
                                  final PlayerData data, final LocalPlayer player);

    protected void tryUse(final GameItem item, final IWorld world, final Scene scene,
                          final PlayerMob playerMob, final Pet pet, final PetMob petMob,
                          final PlayerData data, final LocalPlayer player) {
        if (isApplicablePet(pet)) {
            YesNoMenuLayer.IResultListener onConfirm = new YesNoMenuLayer.IResultListener() {
                @Override
                public void setResult(boolean result) {
                    // Choosing No leaves both the pet and the inventory unchanged.
                    if (!result) {
                        return;
                    }
                    BasePetItemScript.this.apply(item, world, scene, playerMob, pet, petMob, data, player);
                    Inventory inv = data.getInventory();
                    // The count drops by one only after apply has run, e.g. from 3 to 2.
                    inv.setCount(item, inv.getCount(item) - 1);
                }
            };
            YesNoMenuLayer menu = new YesNoMenuLayer(player.getEngine(),
                    "Use " + item.getModifiedName() + " on " + pet.getName() + "?",
                    onConfirm);
            player.getEngine().pushLayer(menu);
        } else {
            player.showTextBoxes(item.getModifiedName() + " can not be used on " + pet.getName() + ".");
        }
    }

    @Override
    public void onUse(GameItem item, IWorld world, Mob mob,
                      PlayerData data, IMobLogic mobLogic, boolean pressed) {
        LocalPlayer player = world.getPlayer();
        // Returns before any scene lookup when the player has no pets.
        if (data.getPets().size() == 0) {
            player.showTextBoxes("You have no pets to use this on!");
            return;
        }

        Scene scene = getScene(world, data);
        assert scene != null;

        PlayerMob playerMob = scene.getPlayerMob();
        assert playerMob != null;

        PetMob petMob = getPetMob(scene, data);
        Pet pet;
        // With no recruited pet mob in the scene, apply gets a pet from the data and a null
        // petMob.
        if (petMob == null) {
            pet = CollectionUtil.getOne(data.getPets());
        } else {
            pet = petMob.getPet();
        }

        tryUse(item, world, scene, playerMob, pet, petMob, data, player);
    }

    private static Scene getScene(IWorld world, PlayerData data) {
        return world.getScene(data.getCurrentScene());
    }

    private static PetMob getPetMob(Scene scene, PlayerData data) {
        // Returns the first PetMob in scene order whose pet is recruited, skipping other mobs, or
        // null if there is none.
        for (Mob m : scene.getMobs()) {
            if (!(m instanceof PetMob)) {
                continue;
            }
            PetMob pm = (PetMob) m;
            if (pm.getPet().isRecruited()) {
                return pm;
            }
        }

        return null;
    }

    @Override
    public void onBeforePickUp(final GameItem item, final IWorld world, final Mob mob,
                               final PlayerData data, final IMobLogic mobLogic) {
        // do nothing
    }

    @Override
    public void onAfterPickUp(final GameItem item, final IWorld world, final Mob mob,
                              final PlayerData data, final IMobLogic mobLogic) {
        // do nothing
    }

    @Override
    public void onPickUp(final GameItem item, final IWorld world, final Mob mob,
                         final PlayerData data, final IMobLogic mobLogic) {
        world.playSound(item.getPickUpSound(), IdUtils.parentSceneId(mob.id));
        data.getInventory().give(item);
    }

    @Override
    public void onRelease(final GameItem item, final IWorld world, final Mob mob,
                          final PlayerData data, final IMobLogic mobLogic) {
        // do nothing
    }

    @Override
    public void onHold(final GameItem item, final IWorld world, final Mob mob,
                       final PlayerData data, final IMobLogic mobLogic) {
        // do nothing
    }

    @Override
    public void onUnequip(final GameItem item, final IWorld world, final Mob mob,
                          final PlayerData data) {
        // do nothing
    }

    @Override
    public boolean onCombinedUse(final GameItem item, final IWorld world, final Mob mob,
                                 final PlayerData data, final IMobLogic mobLogic, final boolean pressed) {
        return false;
    }

    @Override
    public boolean hasCombinedUse() {
        return false;
    }

    @Override
    public void onBoundTick(final GameItem item, final IWorld world, final Mob mob,
                            final PlayerData data, final IMobLogic mobLogic) {
        // do nothing
    }

    @Override
    public boolean isInstantUse() {
        return false;
    }

}
