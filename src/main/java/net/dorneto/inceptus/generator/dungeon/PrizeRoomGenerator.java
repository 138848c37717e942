/*
 * Builds the room that holds a level's prize, or a loot-and-miniboss cave room when no prize is
 * given. generateMainImpl runs the base generation, forces silent music, places the prize or loot
 * through addLoot and then lays a map section chosen by getMapSectionPath over the scene. The
 * prize or loot, the miniboss and the hooks are therefore added before that section is applied.
 * The empty overrides switch off decay, decoration and ordinary mob placement.
 */
package net.dorneto.inceptus.generator.dungeon;

import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Selection;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.RetryException;

/**
 * Generator for "prize" rooms: Rooms with a key/ability upgrade or piece of
 * equipment at the center for the player to pick up.  (Without a prize this
 * generates a cave room with loot and possibly a miniboss instead).
 */
public class PrizeRoomGenerator extends DungeonRoomGenerator {
    /**
     * Item placed at the center. Null selects the cave variant in both addLoot and
     * getMapSectionPath.
     */
    protected GameItem prize;
    /**
     * Only read when prize is non-null: it makes picking up the prize run an end-of-level script
     * hook.
     */
    protected boolean endOfLevel;

    public PrizeRoomGenerator(Random random,
                              ExtraData data,
                              Room room,
                              GameItem prize,
                              boolean endOfLevel) {
        super(random, data, room);
        this.prize = prize;
        this.endOfLevel = endOfLevel;
    }
    
    @Override
    protected boolean allowDecay() {
        return false;
    }

    /**
     * Left empty, so no decoration runs for this room; its contents come only from addLoot and the
     * map section.
     */
    @Override
    protected void decorate(Scene scene) {
        // nothing
    }
    
    protected void addLoot(Scene scene) {
        // With no prize, the center block gets a hook that runs the cave loot script once the
        // enemies are defeated. The hook is given the loot tier, or 0 when params.lootTier is
        // null.
        if (prize == null) {
            // Add loot, dropped once the enemies are defeated
            Block centerBlock = scene.getBlock(
                scene.getWidth() / 2,
                scene.getHeight() / 2
            );
            centerBlock.setOnEnemiesDefeated(
                new ScriptHook(centerBlock,
                               "scripts.CavePrizeLootScript",
                               (params.lootTier==null) ? 0 : params.lootTier)
            );
            
            // Add a miniboss
            if (extraData.biome.config().has("minibosses")) {
                // A miniboss is added only when the biome config has a minibosses entry. One
                // script name is picked at random from it and becomes the NPC's script.
                Selection minibosses = extraData.biome.config().get(
                        JSONUtil.cSelection(JSON.cString), "minibosses");
                String miniboss = (String) RandUtil.choice(getRandom(), minibosses);
                NPCMob miniBossMob = new NPCMob(scene.makeMobId());
                miniBossMob.setScript(
                    new ScriptHook(miniBossMob, miniboss)
                );
                // Block lookups use integer halves while mobs use double halves: in a 15-wide
                // scene the center block is column 7 and the mob sits at x 7.5.
                miniBossMob.setPosition(
                        new Vec2D(scene.getWidth() / 2.0, scene.getHeight() / 2.0));
                scene.addMob(miniBossMob);
            }
        } else {
            PickupMob pickupMob = new PickupMob(scene.makeMobId(), prize);
            pickupMob.setPosition(
                    new Vec2D(scene.getWidth() / 2.0, scene.getHeight() / 2.0));
            scene.addMob(pickupMob);
            
            // At the end of the level, picking up the prize teleports or wins
            if (endOfLevel) {
                // A non-null onWin selects the teleport script, which is passed onWin and the
                // prize id. Otherwise the win script gets only the prize id. Both script names
                // come from the config's scripts object.
                if (getParams().onWin != null) {
                    pickupMob.setOnAfterPickedUp(
                        new ScriptHook(
                            pickupMob,
                            getConfig().get("scripts").getString(
                                "artifactPickupTeleport"
                            ),
                            getParams().onWin,
                            prize.id()
                        )
                    );
                } else {
                    pickupMob.setOnAfterPickedUp(
                        new ScriptHook(
                            pickupMob,
                            getConfig().get("scripts").getString(
                                "artifactPickupWin"
                            ),
                            prize.id()
                        )
                    );
                }
            }
        }
    }

    @Override
    protected void placeMobs(Scene scene) {
        // nothing
    }
    
    @Override
    protected void generateMainImpl(Scene scene) {
        super.generateMainImpl(scene);
        scene.setMusic("silence");
        addLoot(scene);
        
        // A RetryException from the map section is printed and swallowed, so generation carries on
        // instead of retrying.
        try {
            new TMXRoomStyle(getMapSectionPath()).apply(this, scene);
        } catch (RetryException e) {
            e.printStackTrace();
        }
    }

    private String getMapSectionPath() {
        // Each branch tests prize != null first, so a cave room never reads prize.id(). A prize
        // whose id is listed in makesPrizeRoomWatery gets the watery section, and any other prize
        // gets the dungeon section.
        if (prize != null &&
            getConfig().getList(JSON.cString, "makesPrizeRoomWatery").contains(
            prize.id()
        )) {
            return "/tmx/prizerooms/watery.json";
        } else if (prize != null) {
            return "/tmx/prizerooms/dungeon.json";
        } else {
            return "/tmx/prizerooms/cave.json";
        }
    }

    /**
     * Matches the silence set on the scene in generateMainImpl.
     */
    @Override
    public String getMusic() {
        return "silence";
    }
}
