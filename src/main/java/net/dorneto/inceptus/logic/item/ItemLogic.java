/*
 * Per-kind item behaviour lives in this enum: each constant overrides onUse and, where needed, the
 * pick-up hooks, and the enum body supplies the defaults for every other IItemLogic callback.
 * Pick-up has three stages: onBeforePickUp, onPickUp and onAfterPickUp. The default onPickUp only
 * plays the item's pick-up sound, so each onPickUp override calls super first and then gives the
 * item to the inventory. isInstantUse defaults to true, and COLLECTIBLE shows the pattern of
 * calling onUse right after onPickUp when it holds. Consumables such as HEART, MONEY and the ammo
 * refills act entirely in onUse, changing PlayerData, mobs or equipment arguments in place.
 */
package net.dorneto.inceptus.logic.item;

import assets.Strings;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.item.LibraryBook;
import net.dorneto.inceptus.logic.layer.IChingLayer;
import net.dorneto.inceptus.logic.layer.InventoryLayer;
import net.dorneto.inceptus.logic.layer.LibraryCatalogLayer;
import net.dorneto.inceptus.logic.layer.PagerLayer;
import net.dorneto.inceptus.logic.layer.menu.LevelSelectMenuLayer;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.logic.mob.effect.FrugalEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.Collectibles;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

import platform.PlatformAPI;

public enum ItemLogic implements IItemLogic {
    HEART {
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            // Heals only when the mob is driven by PlayerMobLogic; with any other logic the item
            // has no effect.
            if (logic instanceof PlayerMobLogic) {
                // The scene is found through the parent scene id of the mob's own id, not from
                // PlayerData.
                Scene scene = world.getScene(IdUtils.parentSceneId(mob.id));
                // The heal amount is one unless the config has healthValue; for example,
                // healthValue 2.5 heals 2.5.
                double heartValue = 1;
                if (item.getConfig().has("healthValue"))
                    heartValue = item.getConfig().getDouble("healthValue");
                ((PlayerMobLogic) logic).heal(world, scene, mob, heartValue);
            }
        }
    },
    MONEY {
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            // The coin amount comes from the required value entry of the item config.
            int value = item.getConfig().getInt("value");
            String caption = null;
            // With FrugalEffect on the mob, the value doubles on slightly under half the uses,
            // because Math.random() returns values in [0, 1) and must exceed 0.5. A value of 5
            // then adds 10 coins.
            if (mob.getEffects().has(FrugalEffect.instance()) &&
                Math.random() > 0.5) {
                value *= 2;
            }
            LocalPlayer player = world.getPlayer();
            // Coins are added straight to PlayerData; this code applies no cap.
            data.setCoins(data.getCoins()+value);
            if (caption != null)
                player.showTextBoxes(caption);
        }
    },
    /**
     * Raises the container count by one and sets the picking mob's hearts to the new count. Then
     * every player mob in the current scene gets one more heart, capped at its own maximum.
     */
    HEART_CONTAINER {
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            data.setHeartContainers(data.getHeartContainers() + 1);
            // Unlike HEART, the scene comes from PlayerData's current scene rather than from the
            // mob's id.
            Scene scene = world.getScene(data.getCurrentScene());
            mob.setHearts(data.getHeartContainers());
            for (PlayerMob playerMob : scene.getPlayerMobs()) {
                playerMob.setHearts(Math.min(
                        playerMob.getHearts() + 1,
                        playerMob.getMaxHearts()));
            }
            // The achievement is set on every pick-up once the count is 20 or more, for example on
            // going from 19 to 20 containers.
            if (data.getHeartContainers() >= 20)
                PlatformAPI.setAchievement("max_hearts");
        }
    },
    /**
     * Refills the equipment item that getAny finds among the names in the config's equipment list;
     * if none is in the inventory, nothing happens. ARROWS_PER_BUNCH is the amount added per use.
     */
    ARROW { static final int ARROWS_PER_BUNCH = 2;
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            GameItem bowItem = data.getInventory().getAny(
                    item.getConfig().getList(JSON.cString, "equipment"));
            // Only a non-negative argument is refilled, and Math.min caps it at the item's max
            // ammo: with max 10 and argument 9, the result is 10, not 11.
            if (bowItem != null && bowItem.getArgument() >= 0) {
                bowItem.setArgument(Math.min(bowItem.getMaxAmmo(),
                                             bowItem.getArgument()+
                                             ARROWS_PER_BUNCH));
            }
        }
    },
    /**
     * Uses the same refill rule as ARROW, adding BOMBS_PER_BUNCH to the bag item found through
     * this item's equipment list.
     */
    BOMB { static final int BOMBS_PER_BUNCH = 2;
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            GameItem bagItem = data.getInventory().getAny(
                    item.getConfig().getList(JSON.cString, "equipment"));
            if (bagItem != null && bagItem.getArgument() >= 0) {
                bagItem.setArgument(Math.min(bagItem.getMaxAmmo(),
                                             bagItem.getArgument()+
                                             BOMBS_PER_BUNCH));
            }
        }
    },
    /**
     * Uses the same bag refill as BOMB. Each constant declares its own BOMBS_PER_BUNCH, so
     * changing one constant's amount leaves the others as they are.
     */
    CROSS_BOMB { static final int BOMBS_PER_BUNCH = 2;
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            GameItem bagItem = data.getInventory().getAny(
                    item.getConfig().getList(JSON.cString, "equipment"));
            if (bagItem != null && bagItem.getArgument() >= 0) {
                bagItem.setArgument(Math.min(bagItem.getMaxAmmo(),
                                             bagItem.getArgument()+
                                             BOMBS_PER_BUNCH));
            }
        }
    },
    /**
     * Uses the same bag refill as BOMB, looked up through this item's own equipment list.
     */
    MINE { static final int BOMBS_PER_BUNCH = 2;
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            GameItem bagItem = data.getInventory().getAny(
                    item.getConfig().getList(JSON.cString, "equipment"));
            if (bagItem != null && bagItem.getArgument() >= 0) {
                bagItem.setArgument(Math.min(bagItem.getMaxAmmo(),
                                             bagItem.getArgument()+
                                             BOMBS_PER_BUNCH));
            }
        }
    },
    KAMIKAZE { static final int BOMBS_PER_BUNCH = 2;
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            GameItem bagItem = data.getInventory().getAny(
                    item.getConfig().getList(JSON.cString, "equipment"));
            if (bagItem != null && bagItem.getArgument() >= 0) {
                bagItem.setArgument(Math.min(bagItem.getMaxAmmo(),
                                             bagItem.getArgument()+
                                             BOMBS_PER_BUNCH));
            }
        }
    },
    /**
     * The item is kept in the inventory after pick-up, and using it does nothing.
     */
    KEY_ITEM {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            // super.onPickUp plays the pick-up sound before the item is given.
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) { }
    },
    /**
     * Pick-up gives two inventory items, this item and a freshly generated POWER1EQUIP, and starts
     * the power1 quest.
     */
    POWER1 {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);

            data.getInventory().give(item);
            data.getInventory().give(ItemRegistry.generate("POWER1EQUIP"));
            data.getJournal().getQuest("power1").start();            
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) { }
    },
    I_CHING {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        // Overrides the default true, so this item is not treated as instant-use.
        @Override public boolean isInstantUse() {
            return false;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            // Only the initial press pushes IChingLayer; calls with pressedInitially false do
            // nothing, so one press pushes one layer.
            if (pressedInitially) {
                GameEngine engine = world.getPlayer().getEngine();
                engine.pushLayer(new IChingLayer(engine));
            }
        }
    },
    /**
     * A carried key item whose onUse is empty; unlike the default, isInstantUse is false.
     */
    TELEPHONE {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        @Override public boolean isInstantUse() {
            return false;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
        }
    },
    /**
     * isInstantUse restates the default true, but onUse is empty, so using the item has no effect.
     */
    SWIMMING_SHORTS {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        @Override public boolean isInstantUse() {
            return true;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            
        }
    },
    AMULET_OF_STRENGTH {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        @Override public boolean isInstantUse() {
            return true;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
        }
    },
    BUOY {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        @Override public boolean isInstantUse() {
            return true;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) { }
    },
    DUNGEON_MAP {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        @Override public boolean isInstantUse() {
            return true;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) { }
    },
    LIBRARY_BOOK {
        @Override public void onBeforePickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            // grew heart pieces to a full heart -- append to description
            if (data.getLibraryBooks().getOwnedLostBooks().size() >= 8) {
                String description = item.getDescription();
                item.setDescription(description +
                                    Strings.get("ui/inventory:"+
                                                "companion/librarianGrewHeart"));
            }
        }
        // Works out which book was picked up, marks it owned, grants a LIBRARY_BOOK_KEY_ITEM,
        // calls updatePets and shows the book's pages in a PagerLayer.
        @Override public void onAfterPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onAfterPickUp(item, world, mob, data, logic);
            LibraryBook book = null;
            // Any modifier on this item is cast to LibraryBook.Modifier, so a modifier of another
            // type would throw ClassCastException.
            LibraryBook.Modifier modifier =
                    (LibraryBook.Modifier) item.getModifier();
            if (modifier != null)
                book = modifier.getBook();
            else {
                // Without a modifier, the first undropped lost book is taken and marked dropped.
                // If none remain, the method returns before anything is owned, given or shown.
                if (data.getLibraryBooks().getUndroppedLostBooks().size() <= 0)
                    return;
                book = data.getLibraryBooks().getUndroppedLostBooks().get(0);
                data.getLibraryBooks().setDropped(book, true);
            }
            data.getLibraryBooks().setOwned(book, true);
            // Every book pick-up that gets this far gives one more LIBRARY_BOOK_KEY_ITEM.
            data.getInventory().give(ItemRegistry.generate(
                    "LIBRARY_BOOK_KEY_ITEM"));
            data.updatePets();
            GameEngine engine = world.getPlayer().getEngine();
            engine.pushLayer(new PagerLayer(engine,
                                            book.asPageable(engine)));
        }
        @Override public boolean isInstantUse() {
            return false;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            // The initial press plays the library_book use sound and opens LibraryCatalogLayer;
            // held calls do nothing.
            if (pressedInitially) {
                GameEngine engine = world.getPlayer().getEngine();
                engine.getSoundService().playSound(
                        SoundConfigRegistry.usageKey("/itemUse/library_book")
                );
                engine.pushLayer(new LibraryCatalogLayer(engine));
            }
        }
    },
    GENERIC_KEY_ITEM {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        @Override public boolean isInstantUse() {
            return true;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) { }
    },
    ALT_TUNIC {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        @Override public boolean isInstantUse() {
            return true;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) { }
    },
    COLLECTIBLE {
        @Override public void onAfterPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            // The max-items achievement check runs on every collectible pick-up, before the
            // ventricle test.
            data.getInventory().checkMaxItemsAchievement();
            Collectibles collectibles = data.getCollectibles();
            // collectibleKind must name a Collectibles.Kind constant; it decides whether the
            // ventricle bonus can apply.
            Collectibles.Kind kind = item.getConfig().get(
                    JSONUtil.cEnum(Collectibles.Kind.class),
                    "collectibleKind"
            );
            
            // every fourth ventricle grants a ventricle heart
            if (kind == Collectibles.Kind.VENTRICLE &&
                collectibles.getOwned(Collectibles.Kind.VENTRICLE) %
                4 == 0) {
                // With 4 owned ventricles, 4 % 4 is 0 and a heart is granted; with 5, the result
                // is 1 and none is. A count of 0 also passes the test.
                GameItem heart = ItemRegistry.generate("VENTRICLE_HEART");
                Scene scene = world.getScene(IdUtils.parentSceneId(mob.id));
                LocalPlayer player = world.getPlayer();
                // The new-item display is skipped when the generated heart has no description, and
                // the cast requires the mob to be a PlayerMob.
                if (heart.getDescription() != null) {
                    player.showNewItem(heart, (PlayerMob) mob, scene, world);
                }
                // The heart runs through its own script with mob.logicCache instead of this call's
                // logic: onPickUp comes first, then onUse with pressedInitially true if that
                // script is instant-use.
                IItemLogic script = heart.getScript();
                script.onPickUp(heart, world, mob, data, mob.logicCache);
                if (script.isInstantUse())
                    script.onUse(heart, world, mob, data,
                                 mob.logicCache, true);
            }
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            Collectibles.Kind kind = item.getConfig().get(
                    JSONUtil.cEnum(Collectibles.Kind.class),
                    "collectibleKind");
            // Using a collectible passes its configured kind to Collectibles.collect.
            data.getCollectibles().collect(kind);
        }
    },
    BICYCLE {
        @Override public void onPickUp(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        // Not instant-use, and onUse is empty.
        @Override public boolean isInstantUse() {
            return false;
        }
        @Override public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) { }
    },
    CARTRIDGE {
        @Override public void onPickUp(GameItem item, IWorld world, Mob mob,
                PlayerData data, IMobLogic logic) {
            super.onPickUp(item, world, mob, data, logic);
            data.getInventory().give(item);
        }
        @Override public boolean isInstantUse() {
            return false;
        }
        @Override
        public void onUse(GameItem item, IWorld world,
                Mob mob, PlayerData data, IMobLogic logic,
                boolean pressedInitially) {
            // Acts only on the initial press.
            if (pressedInitially) {
                LocalPlayer player = world.getPlayer();
                GameEngine engine = player.getEngine();
                // With warp disabled, a sound plays and nothing opens. With warp enabled but level
                // select locked, nothing happens at all.
                if (!player.isWarpEnabled()) {
                    engine.getSoundService().playSound("fart");
                } else if (world.getPlayerData().isLevelSelectUnlocked()) {
                    engine.getSoundService().playSound("mob_bounce");
                    // close the inventory before opening level select
                    if (engine.getTopLayer() instanceof InventoryLayer)
                        engine.popLayer();
                    engine.pushLayer(new LevelSelectMenuLayer(engine, true));
                }
            }
        }
    };

    /**
     * Every constant that does not override a callback gets the default below; six of the ten
     * defaults are no-ops.
     */
    @Override
    public void onHold(GameItem item, IWorld world,
            Mob mob, PlayerData data, IMobLogic logic) { }
    
    @Override
    public void onRelease(GameItem item, IWorld world,
            Mob mob, PlayerData data, IMobLogic logic) { }

    @Override
    public void onUnequip(GameItem item, IWorld world,
            Mob mob, PlayerData data) { }

    @Override
    public void onBeforePickUp(GameItem item, IWorld world,
            Mob mob, PlayerData data, IMobLogic logic) { }

    @Override
    public void onPickUp(GameItem item, IWorld world,
            Mob mob, PlayerData data, IMobLogic logic) {
        // The sound goes to the scene derived from the mob's id.
        world.playSound(item.getPickUpSound(),
                        IdUtils.parentSceneId(mob.id));
    }

    @Override
    public void onAfterPickUp(GameItem item, IWorld world,
            Mob mob, PlayerData data, IMobLogic logic) { }
    
    @Override
    public void onBoundTick(GameItem item, IWorld world, Mob mob,
                            PlayerData data, IMobLogic logic) { }
    
    /**
     * No constant overrides combined use, so onCombinedUse always reports false.
     */
    @Override
    public boolean hasCombinedUse() {
        return false;
    }
    
    @Override
    public boolean onCombinedUse(GameItem item, IWorld world, Mob mob,
                                 PlayerData data, IMobLogic logic,
                                 boolean pressedInitially) {
        return false;
    }
    
    /**
     * Constants that do not override this, such as HEART and MONEY, are treated as instant-use.
     */
    @Override
    public boolean isInstantUse() {
        return true;
    }

}
