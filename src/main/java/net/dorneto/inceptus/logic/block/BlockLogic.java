/*
 * Implements per-tile behaviour as enum constants: each constant's tick runs for one block at (x,
 * y) in a Scene and reacts to the mobs there by opening locks, breaking, pushing or lifting
 * blocks, and spawning drops, enemies, critters and animation mobs. Shared helpers carry the
 * common path: getBreakAttemptResult tests each action's shape against the tile, breakable turns a
 * hit into loot, a replacement index and effects, and openDoor clears a lock. Changes go either to
 * the live Scene or to a Scene fetched from the world's Persist of a chosen kind, falling back to
 * the live scene when that Persist is null. The block's extra byte holds per-lock progress and,
 * for pushed blocks, an encoded origin.
 */
package net.dorneto.inceptus.logic.block;

import assets.Assets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.algorithms.Collision2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.generator.util.CommonKeys;
import net.dorneto.inceptus.item.DropPoolRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.CritterMob;
import net.dorneto.inceptus.model.mob.GreenSlimeMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.ParticleEffectMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.SkeletonMob;
import net.dorneto.inceptus.model.mob.SlidingBlockMob;
import net.dorneto.inceptus.model.mob.SlidingDoorMob;
import net.dorneto.inceptus.model.mob.SlimeMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.scripting.ScriptContext;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Util;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

import platform.PlatformAPI;

/**
 * Constants that override tickCommon (BREAKABLE, TREE, ICE) also run during frozenTick, because
 * both tick and frozenTick dispatch to tickCommon; constants that override only tick run only in
 * normal ticks.
 */
public enum BlockLogic implements IBlockLogic
{
    /**
     * Uses the base tick, so only the shared tool actions, the enemies-defeated script and natural
     * critter spawns apply.
     */
    NONE,
    /**
     * Breaks with the SCENE persist kind, so the replacement is written to the live scene; no
     * enemies spawn and the default replacement index is used.
     */
    BREAKABLE
    {
        @Override
        public void tickCommon(int x, int y, Scene s, IWorld world) {
            super.tickCommon(x,y,s,world);
            breakable(x, y, s, world, Persist.Kind.SCENE, false);
        }
    },
    TREE
    {
        @Override
        public void tickCommon(int x, int y, Scene s, IWorld world) {
            super.tickCommon(x, y, s, world);

            // A biome whose config sets enableAxe to false makes trees unchoppable; the key
            // defaults to true when absent.
            if (!s.getPrimaryBiome().config().getBoolean("enableAxe", true)) return;

            BlockRegistry blockRegistry = Assets.getInstance().getRegistry(
                BlockRegistry.class);

            // The stump index is the replacement passed to breakable, so a chopped tree becomes a
            // stump unless the id check below swaps it for 0.
            int treeIndex = blockRegistry.get("treestump").getIndex();

            Block block = s.getBlock(x, y);

            // the secret tree leaves no stump behind
            // TODO - needs to be a config for blocks, not "id().equals()".
            if (block.getProperties().id().equals("secret_tree"))
                treeIndex = 0;

            // Offset of this block from bigtree_min; any block index below bigtree_min gives a
            // negative value, which still passes the check below.
            int treeType = block.getIndex() -
                blockRegistry.get("bigtree_min").getIndex();

            // only the big tree corner kinds (0..3) and plain trees can be chopped
            if (treeType > 3)
                return;

            // Breaking writes the stump into the MAP persist scene and may spawn enemies; fixUp
            // runs only when this call reports a break.
            if (breakable(x, y, s, world, Persist.Kind.MAP, true, treeIndex)) {
                if (treeType >= 0 && treeType <= 5) {
                    // Both the map and the scene inside it come from the MAP persist, so the
                    // neighbour rewrite lands in persisted state rather than the live scene.
                    fixUp(
                        x, y,
                        world.getPersist(Persist.Kind.MAP).getMap(IdUtils.parentMapId(s.id)),
                        s, world, treeType);
                }
            }
        }

        // Checks by the properties id, so only blocks whose properties id is exactly "tree" count.
        protected boolean isTree(Block block) {
            // TODO - needs to be a config
            return block.getProperties().id().equals("tree");
        }

        // Converts the chopped corner into the top-left of its 2x2 tree: type 0 is already
        // top-left, 1 steps one tile left, 2 one tile up, 3 one tile up and left; other types
        // change nothing.
        protected void fixUp(int x, int y, GameMap gameMap, Scene scene, IWorld world, int treeType) {
            Scene mapScene = gameMap.getScene(scene.id);

            if (treeType == 0) {
                regularSplitTree(gameMap, mapScene, world, x, y, true);
            } else if (treeType == 1) {
                regularSplitTree(gameMap, mapScene, world, x-1, y, true);
            } else if (treeType == 2) {
                regularSplitTree(gameMap, mapScene, world, x, y-1, true);
            } else if (treeType == 3) {
                regularSplitTree(gameMap, mapScene, world, x-1, y-1, true);
            }
        }

        // Returns -1, 0 or 1 per axis telling which way a coordinate left the scene, e.g. (-1, 5)
        // in a 10x10 scene gives (-1, 0) and (10, 10) gives (1, 1).
        private Vec2I getOffScreenDirection(int x, int y, Scene scene) {
            int dirX = 0;
            int dirY = 0;

            if(x < 0) dirX = -1;
            if(x >= scene.getWidth()) dirX = 1;
            if(y < 0) dirY = -1;
            if(y >= scene.getHeight()) dirY = 1;

            return new Vec2I(dirX, dirY);
        }

        // Walks the scene links from curScene toward dir, taking at most one horizontal and one
        // vertical step per pass, so a diagonal such as (1, -1) is reached through an east link
        // then a north link if both exist; returns null when no link can be followed.
        private Scene getLinkedScene(GameMap map, Scene curScene, Vec2I dir) {
            Vec2I progress = new Vec2I(0, 0);
            Vec2I oldProgress = progress;

            Scene scene = curScene;

            while(!progress.equals(dir)) {
                if(dir.x != progress.x) {
                    // Divides the remaining difference by its magnitude to get -1 or 1; the
                    // divisor is nonzero because the guard ensures the x values differ.
                    int signX = (dir.x - progress.x)/Math.abs(dir.x - progress.x);
                    Direction newDir = new Vec2I(signX, 0).nearestCardinalDirection();

                    String linkId = scene.getSceneLink(newDir);
                    if(linkId != null) {
                        scene = map.getScene(linkId);
                        progress = progress.add(newDir);
                    }
                }

                if(dir.y != progress.y) {
                    int signY = (dir.y - progress.y)/Math.abs(dir.y - progress.y);
                    Direction newDir = new Vec2I(0, signY).nearestCardinalDirection();

                    String linkId = scene.getSceneLink(newDir);
                    if(linkId != null) {
                        scene = map.getScene(linkId);
                        progress = progress.add(newDir);
                    }
                }

                // progress is only reassigned when a link is followed, so an unchanged reference
                // means this pass followed neither link and the loop would otherwise spin forever.
                if (oldProgress == progress) {
                    // didn't make any progress
                    return null;
                }

                oldProgress = progress;
            }

            return scene;
        }

        // Rewrites the 2x2 block of tiles whose top-left is (origX, origY), resolving tiles that
        // fall outside the scene through linked scenes; impBreakTrees flips which replacement the
        // two big-tree kinds get.
        protected void regularSplitTree(GameMap map, Scene scene, IWorld world, int origX, int origY, boolean impBreakTrees) {
            BlockRegistry blockRegistry = Assets.getInstance().getRegistry(BlockRegistry.class);
            int treeIndex = blockRegistry.get("tree").getIndex();

            for(int dx=0; dx<2; dx++) {
                for(int dy=0; dy<2; dy++) {
                    int x = origX + dx;
                    int y = origY + dy;

                    Scene blockScene = scene;
                    // Tiles off the scene edge are looked up in the neighbouring scene; when no
                    // linked scene exists along that direction the tile is skipped.
                    if(x < 0 || y < 0 || x >= scene.getWidth() || y >= scene.getHeight()) {
                        Vec2I dir = getOffScreenDirection(x, y, scene);

                        Scene linkedScene = getLinkedScene(map, scene, dir);
                        if(linkedScene == null) continue;

                        // A link that leads back to the same scene id keeps the original scene
                        // object.
                        if(!linkedScene.id.equals(scene.id))
                            blockScene = linkedScene;

                        // Wraps the coordinate using the current scene's width and height, so it
                        // lines up with the linked scene only when both scenes share that size.
                        x = Util.modulo(x, scene.getWidth());
                        y = Util.modulo(y, scene.getHeight());
                    }

                    Block block = blockScene.getBlock(x, y);

                    // Only plain trees or floor tiles are rewritten; all other blocks in the 2x2
                    // area are left as they are.
                    if(isTree(block) || block.isFloor()) {
                        int treeType = block.getIndex() - blockRegistry.get("bigtree_min").getIndex();
                        if(treeType == 4) {
                            // With impBreakTrees true, the top row (dy == 0) gives true ^ true =
                            // false and takes treeIndex + 4 while the bottom row gets treeIndex +
                            // 1; kind 5 below gives treeIndex + 3 on top and treeIndex + 2 below.
                            if (impBreakTrees ^ (dy == 0)) {
                                block.setIndex(treeIndex + 1);
                            } else {
                                block.setIndex(treeIndex + 4);
                            }
                        } else if(treeType == 5) {
                            if (impBreakTrees ^ (dy != 0)) {
                                block.setIndex(treeIndex + 3);
                            } else {
                                block.setIndex(treeIndex + 2);
                            }
                        } else {
                            block.setIndex(treeIndex);
                        }
                    }
                }
            }
        }
    },
    ICE
    {
        @Override
        public void tickCommon(int x, int y, Scene s, IWorld world) {
            super.tickCommon(x,y,s,world);

            // Breaking writes into the QUEST persist and may spawn enemies; the achievement check
            // runs only on the tick the block actually breaks.
            boolean broke = breakable(x, y, s, world, Persist.Kind.QUEST, true);
            if (broke) {
                // broken before the player owns a lighter
                if (!world.getPlayerData().getInventory().containsAny("LIGHTER")) {
                    // seqbreak!
                    PlatformAPI.setAchievement("seqbreak3");
                }
            }
        }
    },
    MOB_LOCK
    {
        @Override
        public void tick(int x, int y, Scene s, IWorld world) {
            super.tick(x,y,s,world);

            // extra values seen here: 2 keeps the lock shut for good, 0 and 3 mean players have
            // not yet all stepped off, and 1 means the lock is armed.
            Block block = s.getBlock(x, y);

            // extra = 0 if block has never been traversed since scene load, 1 if traversed once
            if (block.getExtra() == 2) {
                // permanently locked: only keep the mob_lock properties
                if (!block.getProperties().id().equals("mob_lock")) {
                    block.setProperties("mob_lock");
                }
                return;
            }
            // Captured before extra may change below, so on the tick the lock arms this is still
            // true and the sound branch runs.
            boolean justStarted = block.getExtra() == 0 || block.getExtra() == 3;

            if (justStarted) {
                // With no players in the scene this starts false, so the lock never arms in an
                // empty scene.
                boolean allPlayersTraversed = s.getPlayerMobs().size() > 0;

                for (Mob mob : s.getPlayerMobs()) {
                    Vec2I tile = mob.getPosition().floor();

                    if (tile.x == x && tile.y == y) {
                        allPlayersTraversed = false;
                        break;
                    }
                }

                if (allPlayersTraversed) {
                    block.setExtra((byte) 1);
                    block.setProperties("mob_lock");
                }
            }

            boolean openLock = false;
            boolean jitter = false;

            // Standing on the tile opens it only once armed, which lets a player who loaded the
            // scene on the tile walk off without opening it.
            if (!justStarted) {
                for (Mob mob : s.getPlayerMobs()) {
                    if ((int) mob.getPosition().x == x && (int) mob.getPosition().y == y) {
                        openLock = true;
                        break;
                    }

                    Action action = mob.getActions().get("push");
                    if (action != null) {
                        Collidable2D box = CollidableUtil.translate(action.getShape(mob), mob.getPosition());
                        if (intersectsBlock(x, y, box))
                            jitter = true;
                    }
                }
            }

            // Any player whose white-key action shape overlaps the tile opens the lock in every
            // state except the permanent one.
            for (PlayerMob mob : s.getPlayerMobs()) {
                Action action = mob.getActions().get("tool_white_key");
                if (action != null) {
                    Collidable2D box = CollidableUtil.translate(action.getShape(mob), mob.getPosition());
                    if (intersectsBlock(x, y, box)) {
                        openLock = true;
                        break;
                    }
                }
            }

            // once all evil mobs are dead, the lock opens
            if (!openLock && s.getAlignedMobs(Mob.Alignment.EVIL).size() != 0) {
                // justStarted with a nonzero extra is the tick the lock just armed, so it plays
                // the lock sound instead of jittering.
                if (justStarted && block.getExtra() != 0) {
                    world.playSound(SoundConfigRegistry.usageKey("/blocks/mobLockOpen"), s.id);
                } else if (jitter) {
                    block.startJitter();
                }
            } else {
                // Reached when a player opened the lock or no evil mobs remain; the open is silent
                // with no animation while the lock has not armed yet.
                openDoor(x, y, s, world, !justStarted);
            }
        }
    },
    COLOR_LOCK
    {
        @Override
        public void tick(int x, int y, Scene s, IWorld world) {
            super.tick(x, y, s, world);

            // Unlike the other locks, this one has no arming step: a player standing on the tile
            // opens it at once without animation.
            Block b = s.getBlock(x, y);

            boolean open = false;
            boolean jitter = false;

            for (Mob mob : s.getPlayerMobs()) {
                if ((int) mob.getPosition().x == x && (int) mob.getPosition().y == y) {
                    open = true;
                    break;
                }
            }

            if (open) {
                openDoor(x, y, s, world, false);
            } else {
                // The key item is derived from the block, and a player's push shape touching the
                // tile is what triggers the inventory check.
                GameItem key = CommonKeys.getKey(b);
                boolean good = false;

                for (PlayerMob mob : s.getPlayerMobs()) {
                    Action action = mob.getActions().get("push");
                    if (action != null) {
                        Collidable2D box = CollidableUtil.translate(action.getShape(mob), mob.getPosition());
                        if (intersectsBlock(x, y, box)) {
                            GameItem item = world.getPlayerData().getInventory().getAny(key.id());
                            // The item counts if it is not map-specific, or if it is owned on this
                            // scene's parent map; each pushing player overwrites good, so the last
                            // one checked decides.
                            good = (item != null) && (!item.isMapSpecific() || item.getMapsOwnedOn().contains(IdUtils.parentMapId(s.id)));
                            if (!good) {
                                jitter = true;
                            }
                        }
                    }
                }

                // This loop checks every mob in the scene, not only players, for a white-key
                // action touching the tile.
                for (Mob mob : s.getMobs()) {
                    Action action = mob.getActions().get("tool_white_key");
                    if (action != null) {
                        Collidable2D box = CollidableUtil.translate(action.getShape(mob), mob.getPosition());
                        if (intersectsBlock(x, y, box)) {
                            good = true;
                            break;
                        }
                    }
                }

                // A matching key or white key opens with the sound and animation; a failed push
                // makes the block jitter.
                if (good) {
                    openDoor(x, y, s, world, true);
                } else if (jitter) {
                    b.startJitter();
                }
            }
        }
    },
    /**
     * CRACK_DURATION is compared against getTimeOnTile, so a player must stay on the tile longer
     * than this before it gives way.
     */
    CRACKED_FLOOR
    {
        public static final int CRACK_DURATION = 1000;

        @Override
        public void tick(int x, int y, Scene s, IWorld world) {
            super.tick(x, y, s, world);

            boolean opened = false;

            for (PlayerMob mob : s.getPlayerMobs()) {
                // Players in state 7 are ignored and never crack the floor.
                if (mob.getState() == 7) continue;
                if ((int) mob.getPosition().x == x && (int) mob.getPosition().y == y) {
                    if (mob.getTimeOnTile() > CRACK_DURATION) {
                        opened = true;
                        break;
                    }
                }
            }

            if (opened) {
                Block block = s.getBlock(x, y);
                // Resets the live scene's block to index 30; no persist scene is looked up, so the
                // change is made on this scene only.
                block.reset(30);
            }
        }
    },
    BOMBABLE
    {
        // Calls tickCommon directly, which is what the base tick does.
        @Override
        public void tick(int x, int y, Scene s, IWorld world) {
            tickCommon(x,y,s,world);

            int explodeTo = -1;

            Block block = s.getBlockBounded(x,y);
            // The kind is read before breakable runs, because breaking resets the block and the
            // kind is still needed for the ledge fix-up.
            int blockType = block.getKindRangeMin();

            // Only block index 141 has a specific replacement (140); all others pass -1 and so get
            // breakable's default.
            if(block.getIndex() == 141) {
                explodeTo = 140;
            }

            // Falls back to the live scene when there is no QUEST persist, matching the scene
            // breakable writes into for the QUEST kind.
            Scene persistScene = s;

            Persist persist = world.getPersist(Persist.Kind.QUEST);
            if(persist != null) {
                persistScene = persist.getScene(s.id);
            }

            // Enemies never spawn from bombed blocks, and the drop pool used is the bombable one
            // because this block's logic is BOMBABLE.
            boolean exploded = breakable(x, y, s, world, Persist.Kind.QUEST, false, explodeTo);
            if(exploded) {
                // ledge kinds need their neighbours fixed up
                if(blockType == 16 || blockType == 21) {
                    fixBombedLedgeNeighbors(x, y, persistScene, world);
                }

                // broken before the player owns bombs
                if(!world.getPlayerData().getInventory().containsAny("BOMBS")) {
                    // seqbreak!
                    PlatformAPI.setAchievement("seqbreak2");
                }
            }

            // clear the bombable tile a player stands on
            for(PlayerMob mob : s.getPlayerMobs()) {
                // Runs every tick whether or not the block broke: a player on the tile clears it
                // to index 0 in the persist scene and fixes the neighbours regardless of kind.
                if((int) mob.getX() == x && (int) mob.getY() == y) {
                    persistScene.getBlock(x, y).reset(0);
                    fixBombedLedgeNeighbors(x, y, persistScene, world);
                    break;
                }
            }
        }
    },
    PUSHABLE
    {
        // minimum amount of time push action must be continuously occurring to cause the tile to move
        private static final long PUSH_DELAY = 150;

        // Decodes the origin stored in extra; e.g. an extra of 83 gives x = 83 % 16 = 3 and y = 83
        // / 16 = 5, and an extra of 0 is read as no stored origin, so the current (x, y) is
        // returned.
        private Pair<Integer, Integer> getOriginalPosition(Block block, int x, int y) {
            int rx, ry;

            if(block.getExtra() == 0) {
                rx = x; ry = y;
            } else {
                // the 8-bit extra slot stores the original position of the sokoban block
                int nibbleX = block.getExtra() & 0xFF;
                // The mask keeps the low 8 bits as an unsigned 0..255 value before it is split
                // into a low and a high 4-bit part.
                int nibbleY = nibbleX / 0x10;

                rx = nibbleX % 0x10;
                ry = nibbleY;
            }

            return new Pair<Integer, Integer>(rx, ry);
        }

        // Packs x + y * 16 into one byte, e.g. (3, 5) becomes 83; the round trip only works when
        // both coordinates are in 0..15, and an origin of (0, 0) cannot be told apart from no
        // origin.
        private void setOriginalPosition(Block block, Pair<Integer, Integer> oldPos) {
            block.setExtra((byte) (oldPos.first + oldPos.second * 0x10));
        }

        @Override
        public void tick(int x, int y, Scene s, IWorld world) {
            tickCommon(x,y,s,world);

            Block block = s.getBlock(x, y);

            boolean jitter = false;

            // direction in which mob is pushing
            Direction dir = null;

            for (Mob mob : s.getMobs()) {
                Action action = mob.getActions().get("push");
                if (action != null) {
                    // A push shorter than PUSH_DELAY is ignored entirely, so a brief touch neither
                    // moves nor jitters the block.
                    if(action.getDuration() < PUSH_DELAY)
                        continue;

                    Collidable2D box = CollidableUtil.translate(action.getShape(mob), mob.getPosition());
                    if (intersectsBlock(x, y, box)) {
                        jitter = true;
                        dir = action.getDirection();

                        // The target tile is one step along the push direction; pushing off the
                        // scene edge only jitters.
                        int endX = x + dir.x, endY = y + dir.y;
                        if(endX >= 0 && endY >= 0 && endX < s.getWidth() && endY < s.getHeight()) {
                            Block endBlock = s.getBlock(endX, endY);

                            boolean goal = (endBlock.getIndex() == 69);

                            // The block moves only onto index 39 or onto the goal; onto the goal
                            // the target is reset to 37, otherwise a copy of the pushed block with
                            // the target tile's id is placed there.
                            if(endBlock.getIndex() == 39 || goal) {
                                if(goal) {
                                    s.getBlock(endX, endY).reset(37);
                                } else {
                                    Block replacementBlock = new Block(s.makeBlockId(endX, endY), block);
                                    s.setBlock(endX, endY, replacementBlock);
                                }

                                // retain original position
                                Pair<Integer, Integer> origPos = getOriginalPosition(block, x, y);

                                Block newBlock = s.getBlock(endX, endY);
                                setOriginalPosition(newBlock, origPos);

                                BlockAppearance pushedAppearance = s.getAppearance(block.getAppearanceIndex());
                                // The appearance is captured first because the reset replaces the
                                // source tile, which the sliding animation still has to draw.
                                s.getBlock(x, y).reset(39);
                                if(s.getBlock(x, y).getOnLoot() != null) {
                                    s.getBlock(x, y).getOnLoot().startScript(world, s, mob instanceof PlayerMob ? (PlayerMob) mob : null);
                                }

                                // The animation mob sits at the smaller coordinate of the two
                                // tiles, so for a west or north push it starts at the target tile.
                                SlidingBlockMob animMob = new SlidingBlockMob(s.makeMobId("sliding-block-" + x + "-" + y), dir);
                                animMob.setBlockAppearance(pushedAppearance);
                                animMob.setPosition(new Vec2D(Math.min(x, endX), Math.min(y, endY)));
                                s.addMob(animMob);

                                world.playSound("push_block", s.id);

                                if(goal) {
                                    solveSokoban(s, world);
                                }

                                return;
                            }
                        }
                    }
                }
            }

            if (jitter)
                block.startJitter();
        }

        // Runs after a block lands on a goal; it only acts once the live scene has no goal index
        // left anywhere.
        private void solveSokoban(Scene s, IWorld world) {
            // all blocks must be pushed into the goal
            for(int x=0; x<s.getWidth(); x++) {
                for(int y=0; y<s.getHeight(); y++) {
                    if(s.getBlock(x, y).getIndex() == 69) {
                        // an uncovered goal remains, so the puzzle isn't solved yet
                        return;
                    }
                }
            }

            // Doors and goals are restored in the MAP persist scene, while origins are read from
            // the live scene's blocks at the same positions.
            Persist mapPersist = world.getPersist(Persist.Kind.MAP);
            Scene persistScene = s;
            if(mapPersist != null) {
                persistScene = mapPersist.getScene(s.id);
            }

            for(int x=0; x<s.getWidth(); x++) {
                for(int y=0; y<s.getHeight(); y++) {
                    int blockIndex = persistScene.getBlock(x, y).getIndex();
                    if(blockIndex >= 64 && blockIndex <= 68) {
                        // open all the 64-68 doors
                        openDoor(x, y, persistScene, world, true);
                    }
                    if(blockIndex == 69) {
                        // reset the block that the goal covered
                        Pair<Integer, Integer> oldPos = getOriginalPosition(s.getBlock(x, y), x, y);
                        // the pushed block must have come from somewhere else
                        assert oldPos.first != x || oldPos.second != y;
                        // Restores the pushed block's starting tile from its decoded origin in the
                        // persist scene; the goal tile in the persist scene is then reset to 37.
                        persistScene.swapBlock(oldPos.first, oldPos.second, 38, 39);

                        // reset the goal
                        persistScene.getBlock(x, y).reset(37);
                    }
                }
            }
        }
    },
    PUZZLE_LOCK
    {
        // Like MOB_LOCK without the evil-mob condition: extra 0 until every player has stepped
        // off, then standing on the tile or using the white key opens it.
        @Override
        public void tick(int x, int y, Scene s, IWorld world) {
            super.tick(x, y, s, world);

            Block block = s.getBlock(x, y);
            boolean justStarted = block.getExtra() == 0;

            // extra == 0 until every player has stepped off the tile since this screen was loaded
            if (justStarted) {
                // With no players present this starts false, so the lock cannot arm in an empty
                // scene.
                boolean allPlayersTraversed = s.getPlayerMobs().size() > 0;

                for (Mob mob : s.getPlayerMobs()) {
                    Vec2I tile = mob.getPosition().floor();

                    if (tile.x == x && tile.y == y) {
                        allPlayersTraversed = false;
                        break;
                    }
                }

                if (allPlayersTraversed) {
                    block.setExtra((byte) 1);
                    block.setProperties("puzzle_lock");
                }
            }

            // Standing on the tile counts only when justStarted was false at the start of this
            // tick.
            boolean open = false;

            if (!justStarted) {
                for (Mob mob : s.getPlayerMobs()) {
                    if ((int) mob.getPosition().x == x && (int) mob.getPosition().y == y) {
                        open = true;
                        break;
                    }
                }
            }

            boolean jitter = false;
            for (PlayerMob mob : s.getPlayerMobs()) {
                Action action = mob.getActions().get("push");
                if (action != null) {
                    Collidable2D box = CollidableUtil.translate(action.getShape(mob), mob.getPosition());
                    if (intersectsBlock(x, y, box))
                        jitter = true;
                }
            }

            for (PlayerMob mob : s.getPlayerMobs()) {
                Action action = mob.getActions().get("tool_white_key");
                if (action != null) {
                    Collidable2D box = CollidableUtil.translate(action.getShape(mob), mob.getPosition());
                    if (intersectsBlock(x, y, box)) {
                        open = true;
                        break;
                    }
                }
            }

            // The open is animated only once the lock had armed before this tick; the arming tick
            // itself plays the lock sound instead.
            if (open) {
                openDoor(x, y, s, world, !justStarted);
            } else if (justStarted && block.getExtra() != 0) {
                world.playSound(SoundConfigRegistry.usageKey("/blocks/puzzleLockOpen"), s.id);
            } else if (jitter) {
                block.startJitter();
            }
        }
    },
    LIFTABLE
    {
        // how long you have to hold down the "push" button to lift the block
        private static final long LIFT_DELAY = 150;

        // Glitch blocks are skipped unless a glitchy player is close enough; otherwise a lift is
        // tried first and breakable is the fallback.
        @Override
        public void tick(int x, int y, Scene s, IWorld world) {
            tickCommon(x,y,s,world);

            if(abortDueToGlitchBehavior(x,y,s,world))
                return;

            for(PlayerMob mob : s.getPlayerMobs()) {
                // The item check uses the shared player data inventory, so it is the same for
                // every player mob in the loop.
                if(world.getPlayerData().getInventory().contains("AMULET_OF_STRENGTH")) {
                    // TODO - needs a dynamic solution rather than hard-coding items and actions here
                    Action action = mob.getActions().get("push");
                    if(action != null && action.getDuration() >= LIFT_DELAY) {
                        Collidable2D box = CollidableUtil.translate(
                            action.getShape(mob), mob.getPosition());
                        if(intersectsBlock(x, y, box)) {
                            // The lift happens only when the mob's cached logic is a
                            // PlayerMobLogic and liftBlock reports success.
                            PlayerMobLogic mobLogic = (PlayerMobLogic) mob.logicCache;
                            Block block = s.getBlock(x, y);
                            BlockAppearance blockAppearance = s.getAppearance(block.getAppearanceIndex());
                            if (mobLogic != null &&
                                mobLogic.liftBlock(world,
                                    mob, block.getIndex(),
                                    blockAppearance))
                            {
                                // A tile already looted still lifts and animates but gives no
                                // drop; the looted flag is stored in the MAP persist so it stays
                                // set.
                                if(!block.isLooted()) {
                                    // if tile is looted already you still get the animation, but no drops.

                                    if(block.getOnLoot() != null) {
                                        block.getOnLoot().startScript(world, s, mob);
                                    } else {
                                        GameItem dropped = randomPickup(x, y, s, world);

                                        if(dropped != null) {
                                            PickupMob pickupMob = new PickupMob(
                                                s.makeMobId("tile-drop-" + x + "-" + y),
                                                dropped);

                                            pickupMob.setPosition(new Vec2D(x+0.5, y+0.5));
                                            pickupMob.setZ(0.25);
                                            s.addMob(pickupMob);
                                        }
                                    }

                                    Persist persist = world.getPersist(Persist.Kind.MAP);
                                    if (persist != null) {
                                        persist.getBlock(s.getBlock(x, y).id).setLooted(true);
                                    }
                                }

                                // The lifted tile becomes index 35 in the live scene, and the
                                // early return skips the breakable fallback.
                                s.getBlock(x, y).reset(35);
                                return;
                            }

                        }
                    }
                }
            }
            // Breaking also leaves index 35, writes to the live scene, and never spawns enemies.
            breakable(x, y, s, world, Persist.Kind.SCENE, false, 35);
        }
    },

    ARROW_LOCK
    {
        // An arrow lock opens by standing on it after arming, by the white key, or when any mob's
        // action is in the block's breaking actions.
        @Override
        public void tick(int x, int y, Scene s, IWorld world) {
            super.tick(x,y,s,world);

            Block block = s.getBlock(x, y);

            boolean justStarted = block.getExtra() == 0;

            // Index 74 never arms, so its extra stays 0 and standing on it never opens it.
            if (block.getIndex() != 74) {
                if (justStarted) {
                    boolean allPlayersTraversed = s.getPlayerMobs().size() > 0;

                    for (Mob mob : s.getPlayerMobs()) {
                        Vec2I tile = mob.getPosition().floor();

                        if (tile.x == x && tile.y == y) {
                            allPlayersTraversed = false;
                            break;
                        }
                    }

                    if (allPlayersTraversed) {
                        block.setExtra((byte) 1);
                    }
                }
            }

            boolean openLock = false;

            if (!justStarted) {
                for (Mob mob : s.getPlayerMobs()) {
                    if ((int) mob.getPosition().x == x && (int) mob.getPosition().y == y) {
                        openLock = true;
                        break;
                    }
                }
            }

            for (PlayerMob mob : s.getPlayerMobs()) {
                Action action = mob.getActions().get("tool_white_key");
                if (action != null) {
                    Collidable2D box = CollidableUtil.translate(action.getShape(mob), mob.getPosition());
                    if (intersectsBlock(x, y, box)) {
                        openLock = true;
                        break;
                    }
                }
            }

            boolean broke = false, char_broke = false;

            // Every mob is checked; BREAK from any mob opens the lock, while JITTER only shakes
            // it.
            for (Mob mob : s.getMobs()) {
                BreakActionResult breakAction = getBreakAttemptResult(x,y,block,mob);
                if (breakAction == BreakActionResult.BREAK)
                    broke = true;
                else if (breakAction == BreakActionResult.JITTER)
                    char_broke = true;
            }

            if(char_broke) {
                block.startJitter();
            }

            if (openLock || broke) {
                // Animation plays once armed, and always for index 74, which would otherwise open
                // silently while extra stays 0.
                openDoor(x, y, s, world, !justStarted || block.getIndex() == 74);
            } else if (justStarted && block.getExtra() != 0) {
                // On the arming tick the lock plays its sound and the same door or particle
                // animation openDoor would show, but the block itself is not reset.
                world.playSound(SoundConfigRegistry.usageKey("/blocks/arrowLockOpen"), s.id);

                Direction slideDir = block.getDirection();
                if (slideDir != Direction.O) {
                    Mob mob = new SlidingDoorMob(s.makeMobId("door-anim-" + x + "-" + y),
                        Block.optColor(block.getIndex()));

                    // slideDir goes from key tile to rest of door
                    mob.setDirectionFacing(slideDir);
                    mob.setPosition(new Vec2D(x, y));
                    s.addMob(mob);
                } else {
                    Mob mob = new ParticleEffectMob(s.makeMobId("door-anim-" + x + "-" + y),
                        0);
                    mob.setPosition(new Vec2D(x + 0.5, y + 0.5));
                    s.addMob(mob);
                }
            }
        }
    },
    ;

    /**
     * A glitch block is skipped unless some player with nonzero glitchiness is nearer to the tile
     * centre than glitchiness + 0.5, e.g. glitchiness 1 at distance 1.2 does not abort, since 1.2
     * < 1.5.
     */
    protected boolean abortDueToGlitchBehavior(int x, int y, Scene s, IWorld world) {
        Block block = s.getBlock(x, y);
        Vec2D tilePt = new Vec2D(x+0.5, y+0.5);
        boolean abort = false;
        if (block.isGlitch()) {
            abort = true;
            for (PlayerMob mob : s.getPlayerMobs()) {
                if (mob.getGlitchiness() != 0) {
                    if (mob.getPosition().distanceTo(tilePt) < mob.getGlitchiness()+0.5) {
                        abort = false;
                        break;
                    }
                }
            }
        }

        return abort;
    }

    /**
     * Returns a new HashSet holding the given strings, with duplicates collapsed.
     */
    protected Set<String> setOf(String... strs) {
        return new HashSet<String>(Arrays.asList(strs));
    }

    /**
     * Same as the full overload with -1, which lets the full overload pick the replacement index.
     */
    protected boolean breakable(int x, int y, Scene s, IWorld world, Persist.Kind persistKind,
            boolean spawnEnemies)
    {
        return breakable(x, y, s, world, persistKind, spawnEnemies, -1);
    }

    /**
     * The two outcomes of a break attempt; a null result means the mob did nothing to the tile.
     */
    protected enum BreakActionResult {
        JITTER,
        BREAK,
    };

    /**
     * Checks each action of the mob against the tile: BREAK is returned at once for the first
     * overlapping action listed in the block's breaking actions; otherwise JITTER when any
     * overlapping action has jitters set and the block allows jitter.
     */
    protected BreakActionResult getBreakAttemptResult(
        int x,
        int y,
        Block block,
        Mob mob)
    {
        Set<String> breakingActions = block.getProperties().breakingActions();
        boolean jitter = false;

        for (Action action : mob.getActions()) {
            Collidable2D box = CollidableUtil.translate(action.getShape(mob), mob.getPosition());
            if (intersectsBlock(x, y, box)) {
                // The jitter check runs before the noBreaking skip, so a noBreaking action can
                // still shake a jittering block.
                if (action.config().getBoolean("jitters", false) &&
                    block.getProperties().jitters())
                {
                    jitter = true;
                }
                if (action.config().getBoolean("noBreaking", false)) {
                    continue;
                }
                if (breakingActions.contains(action.id())) {
                    return BreakActionResult.BREAK;
                }
            }
        }
        if (jitter) {
            return BreakActionResult.JITTER;
        }
        return null;
    }

    /**
     * Returns true after the first mob whose action breaks the block, so one break happens per
     * call; replaceIndex -1 picks the default replacement.
     */
    protected boolean breakable(
            int x,
            int y,
            Scene s,
            IWorld world,
            Persist.Kind persistKind,
            boolean spawnEnemies,
            int replaceIndex)
    {
        if (abortDueToGlitchBehavior(x,y,s,world))
            return false;

        Block block = s.getBlock(x, y);
        boolean jitter = false;
        // The sound is looked up before the block is reset, because the reset replaces the
        // properties it comes from.
        String breakingFile = block.getProperties().optSound("break");

        boolean halfTimeFires = (block.getKindRangeMin() == 20);

        for (Mob mob : s.getMobs()) {
            BreakActionResult result = getBreakAttemptResult(x,y,block,mob);
            if (result == BreakActionResult.BREAK) {
                // Loot is handled once per block: an onLoot script takes priority, otherwise a
                // roll picks an enemy or a drop, and the block is then marked looted in the MAP
                // persist.
                if (!block.isLooted()) {
                    if(block.getOnLoot() != null) {
                        block.getOnLoot().startScript(world, s, mob instanceof PlayerMob ? (PlayerMob) mob : null);
                    } else {
                        // The roll depends only on the block id, so breaking the same block always
                        // gives the same result.
                        double choice = random(x, y, s, world);
                        // With spawnEnemies, rolls below 0.10 give a SlimeMob, 0.10 to 0.20 a
                        // GreenSlimeMob, and 0.20 to 0.30 a SkeletonMob, e.g. 0.15 spawns a green
                        // slime and no item; without spawnEnemies the drop branch always runs.
                        if (spawnEnemies && choice < 0.30) {
                            if (choice < 0.10) {
                                SlimeMob slime = new SlimeMob(s.makeMobId(block.id + "-slime"));
                                slime.setPosition(new Vec2D(x + 0.5, y + 0.5));
                                s.addMob(slime);
                            } else if (choice < 0.20) {
                                SlimeMob slime = new GreenSlimeMob(s.makeMobId(block.id + "-slime"));
                                slime.setPosition(new Vec2D(x + 0.5, y + 0.5));
                                s.addMob(slime);
                            } else if (choice < 0.30) {
                                SkeletonMob mobs = new SkeletonMob(s.makeMobId(block.id + "-skelly"));
                                mobs.setPosition(new Vec2D(x + 0.5, y + 0.5));
                                s.addMob(mobs);
                            }
                        } else {
                            if (spawnEnemies) {
                                choice = (choice - 0.30) / 0.70;
                            }

                            GameItem dropped = randomPickup(x, y, s, world);
                            if (dropped != null) {
                                PickupMob pickupMob = new PickupMob(
                                    s.makeMobId("tile-drop-" + x + "-" + y),
                                    dropped);
                                pickupMob.setPosition(new Vec2D(x+0.5, y+0.5));
                                pickupMob.setIgnoreEvilMobs(true);
                                pickupMob.setZ(0.25);
                                s.addMob(pickupMob);
                            }
                        }
                    }

                    // The block is marked looted even when an enemy spawned instead of an item.
                    Persist persist = world.getPersist(Persist.Kind.MAP);
                    if (persist != null) {
                        persist.getBlock(s.getBlock(x, y).id).setLooted(true);
                    }
                }

                Scene persistScene = s;

                // The SCENE kind, a null kind or a missing Persist all write the replacement into
                // the live scene.
                if (persistKind != null && persistKind != Persist.Kind.SCENE) {
                    Persist persist = world.getPersist(persistKind);
                    if (persist != null) {
                        persistScene = persist.getScene(s.id);
                    }
                }

                spawnCritters(s, x, y, "break");

                // Without an explicit replacement the tile becomes 0, except that 32 becomes 33
                // and 84 becomes 85.
                if (replaceIndex == -1) {
                    replaceIndex = 0;
                    switch (s.getBlock(x, y).getIndex()) {
                        case 32:
                            replaceIndex = 33;
                            break;
                        case 84:
                            replaceIndex = 85;
                            break;
                    }
                }

                persistScene.getBlock(x, y).reset(replaceIndex);

                // soulless fire mobs slow down with each break until they stop
                boolean withFire = false;
                // A soulless mob with a fire action halves its base speed on each break while
                // above 0.0625, then stops with state -1 and turns neutral, e.g. 0.25 goes to
                // 0.125 and then 0.0625, and the next break stops it.
                if (mob.getActions().has("fire") && !mob.hasSoul()) {
                    withFire = true;
                    if(mob.getBaseSpeed() > 0.25/4) {
                        mob.setBaseSpeed(mob.getBaseSpeed() / 2);
                    } else {
                        mob.setState(-1);
                        mob.setAlignment(Mob.Alignment.NEUTRAL);
                    }
                }

                // Particle kind 1 marks a fire break and 0 a normal one.
                Mob particle = new ParticleEffectMob(s.makeMobId("break-anim-" + x + "-" + y),
                    withFire ? 1 : 0);
                particle.setPosition(new Vec2D(x + 0.5, y + 0.5));
                s.addMob(particle);

                if (breakingFile != null)
                    world.playSound(breakingFile, s.id);

                return true;
            } else if (result == BreakActionResult.JITTER) {
                jitter = true;
            }
        }

        // Jitter is applied only when no mob broke the block, since a break returns before this.
        if (jitter)
            block.startJitter();

        return false;
    }

    /**
     * The base tick only runs the shared per-tile work, which constants that override tickCommon
     * extend.
     */
    @Override
    public void tick(int x, int y, Scene s, IWorld world) {
        tickCommon(x, y, s, world);
    }

    /**
     * Frozen ticks also dispatch to tickCommon, so constants that override tickCommon keep working
     * while the scene is frozen.
     */
    @Override
    public void frozenTick(int x, int y, Scene s, IWorld view) {
        tickCommon(x, y, s, view);
    }

    /**
     * Runs the enemies-defeated script, applies player tool actions to the WORLD persist scene,
     * and rolls natural critter spawns for this tile.
     */
    public void tickCommon(int x, int y, Scene s, IWorld world) {
        Block block = s.getBlock(x, y);

        // Fires only when the scene has no evil mobs, and clearing the script afterwards stops it
        // from running again on later ticks.
        if(s.getAlignedMobs(Mob.Alignment.EVIL).isEmpty()) {
            if(block.getOnEnemiesDefeated() != null) {
                block.getOnEnemiesDefeated().startScript(world, s, null);

                // the script only runs once
                block.setOnEnemiesDefeated(null);
            }
        }

        // Tool edits go to the WORLD persist scene when one exists, otherwise to the live scene.
        Persist worldPersist = world.getPersist(Persist.Kind.WORLD);
        Scene worldScene;
        if(worldPersist == null) worldScene = s;
        else worldScene = worldPersist.getScene(s.id);

        // Every action of every player is checked; several overlapping tool actions in one tick
        // are all applied in turn.
        for (Mob mobObj : s.getPlayerMobs()) {
            for (Action action  : mobObj.getActions()) {
                Collidable2D box = CollidableUtil.translate(action.getShape(mobObj), mobObj.getPosition());
                if (intersectsBlock(x, y, box)) {
                    if(action.id().equals("tool_pickaxe")) {
                        worldScene.setBlock(x, y, 0);
                    } else if(action.id().equals("tool_cane_somalia")) {
                        useCaneOfSomalia(worldScene, x, y, action);
                    } else if(action.id().equals("tool_cane_kantou_delete")) {
                        handleCaneOfKantouDelete(worldScene, s, x, y);
                    }
                }
            }
        }

        // Runs on every call, so each tick is another chance for a natural critter to spawn.
        spawnCritters(s, x, y, "natural");
    }

    /**
     * Looks up the spawn table for the scene's primary biome and the given trigger, returning an
     * empty JSON object when none exists, so callers never see null.
     */
    protected JSON critterSpawns(Scene s, String kind) {
        JSON j = Assets.getInstance().getLoader(JSONLoader.class).opt(
            "/critters/spawners/" + s.getPrimaryBiomeId() + ".json:/" + kind);
        if(j == null) j = JSON.object();
        return j;
    }

    // trigger may be "natural" for natural spawns (i.e. just standing around) or "break" for breaking a block.
    protected void spawnCritters(Scene s, int x, int y, String trigger) {
        Block block = s.getBlockBounded(x,y);
        Vec2D tilePt = new Vec2D(x+0.5, y+0.5);

        // Critter ids derive from the block id, so each block has at most one critter.
        String mobId = s.makeMobId("critter-" + block.id);

        // Don't spawn a second critter for this block.
        if(s.getMob(mobId) != null)
            return;

        JSON critterSpawns = critterSpawns(s, trigger);
        JSON offer = critterSpawns.opt(block.blockConfigId());

        if(offer == null) return;

        // A fresh unseeded Random is used here, so unlike drops, critter spawns differ between
        // runs.
        Random r = new Random();
        // The offer's chance is a probability from 0 to 1, e.g. 0.05 spawns on about one roll in
        // twenty; RandUtil.choice then picks one type from the offer's critters list.
        if(r.nextDouble() < offer.getDouble("chance")) {
            String critterType = RandUtil.choice(r, offer.get(JSONUtil.cSelection(JSON.cString), "critters"));
            CritterMob critter = new CritterMob(
                    mobId,
                    critterType);
            critter.setPosition(tilePt);
            s.addMob(critter);
        }
    }

    /**
     * The cane resets the tile to the block index carried as the action's argument.
     */
    protected void useCaneOfSomalia(Scene s, int x, int y, Action action) {
        s.getBlock(x, y).reset(action.getArgument());
    }

    // removes every non-player mob standing on the tile
    protected void handleCaneOfKantouDelete(Scene worldScene, Scene s, int x, int y) {
        // Mobs are matched by the tile their truncated position falls in, but removed by id from
        // the world scene.
        for (Mob mob : s.getMobs()) {
            if (mob instanceof PlayerMob) continue;
            if ((int) mob.getX() == x && (int) mob.getY() == y) {
                worldScene.removeMob(mob.id);
            }
        }
    }

    /**
     * Draws from the bombable pool for BOMBABLE blocks and the breakable pool otherwise, with a
     * Random seeded from the block id so each block always yields the same drop.
     */
    protected GameItem randomPickup(int x, int y, Scene s, IWorld world) {
        Random r = randomObj(x, y, s, world);
        ScriptContext context = new ScriptContext(world);
        DropPoolRegistry dropPools = Assets.getInstance().getRegistry(DropPoolRegistry.class);
        if (s.getBlock(x, y).getProperties().getLogic() == BOMBABLE) {
            return dropPools.chooseOne(context, r, "bombable");
        }
        return dropPools.chooseOne(context, r, "breakable");
    }

    /**
     * The value depends only on the id of the block at (x, y); the world parameter is not used.
     */
    protected double random(int x, int y, Scene s, IWorld world) {
        return RandUtil.deterministic(s.getBlock(x, y).id);
    }

    /**
     * The Random is derived from the block id alone, so repeated calls for the same block produce
     * the same sequence.
     */
    protected Random randomObj(int x, int y, Scene s, IWorld world) {
        return RandUtil.deterministicObj(s.getBlock(x, y).id);
    }

    /**
     * Clears the lock tile in the MAP persist scene, falling back to the live scene; with animate
     * false the lock just vanishes with no sound or effect.
     */
    protected void openDoor(int x, int y, Scene s, IWorld world, boolean animate) {
        Scene persistScene = s;
        Persist persist = world.getPersist(Persist.Kind.MAP);
        if (persist != null) {
            persistScene = persist.getScene(s.id);
        }

        Block block = persistScene.getBlock(x, y);
        // The direction and index are read before the reset below.
        Direction slideDir = block.getDirection();
        int lockIndex = block.getIndex();
        // Index 0 is what every lock becomes once opened.
        persistScene.getBlock(x, y).reset(0);

        if (animate) {
            world.playSound(SoundConfigRegistry.usageKey("/blocks/genericLockOpen"), s.id);

            // Direction.O means the lock has no slide direction, so a particle burst at the tile
            // centre is shown instead of a sliding door.
            if (slideDir != Direction.O) {
                Mob mob = new SlidingDoorMob(s.makeMobId("door-anim-" + x + "-" + y),
                    Block.optColor(lockIndex));
                mob.setDirectionFacing(slideDir);
                mob.setPosition(new Vec2D(x, y));
                s.addMob(mob);
            } else {
                Mob mob = new ParticleEffectMob(s.makeMobId("door-anim-" + x + "-" + y),
                    0);
                mob.setPosition(new Vec2D(x + 0.5, y + 0.5));
                s.addMob(mob);
            }
        }
    }

    /**
     * The tile is the unit square from (x, y) to (x + 1, y + 1); any non-null collision result
     * counts as overlap.
     */
    protected boolean intersectsBlock(int x, int y, Collidable2D shape) {
        return Collision2D.collide(shape, new Rect2D(x, y, 1, 1)) != null;
    }

    /**
     * After a ledge tile is bombed, rewrites each of the four neighbours by a fixed index mapping;
     * neighbours with any other index are left unchanged.
     */
    protected void fixBombedLedgeNeighbors(int orig_x, int orig_y, Scene scene, IWorld world) {
        Block up = scene.getBlockBounded(orig_x, orig_y-1);
        Block left = scene.getBlockBounded(orig_x-1, orig_y);
        Block right = scene.getBlockBounded(orig_x+1, orig_y);
        Block down = scene.getBlockBounded(orig_x, orig_y+1);

        // The tile above and the tile below use the same source indices (4 and 5) but map to
        // different targets, and likewise left and right for 2 and 7.
        if(up.getIndex() == 4) up.setIndex(88);
        else if(up.getIndex() == 5) up.setIndex(90);

        if(left.getIndex() == 2) left.setIndex(87);
        else if(left.getIndex() == 7) left.setIndex(93);

        if(right.getIndex() == 2) right.setIndex(86);
        else if(right.getIndex() == 7) right.setIndex(92);

        if(down.getIndex() == 4) down.setIndex(89);
        else if(down.getIndex() == 5) down.setIndex(91);
    }
}
