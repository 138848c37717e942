/*
 * Keeps the local player's data in step with scene changes, deaths and saves. When the world
 * enters a scene, onChangeScene records map details in PlayerData through updateMapStatus, carries
 * over or spawns one PlayerMob per active controller, adds pets, and then either follows the
 * scene's redirect or starts the Everywhere script. sendDeath either resets the player data in
 * place when game-over looping is on, or pushes a fade layer followed by a permadeath screen or a
 * save menu whose continue action resets the data and reloads the save point. Scene tweens, text
 * boxes and new-item displays are pushed as layers onto the stored engine, which also supplies
 * controls, sound, config and timers.
 */
package net.dorneto.inceptus.player;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.LocalWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.logic.layer.FadeLayer;
import net.dorneto.inceptus.logic.layer.NewItemLayer;
import net.dorneto.inceptus.logic.layer.PermadeathGameOverLayer;
import net.dorneto.inceptus.logic.layer.SceneTweenLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.logic.layer.menu.SaveMenuLayer;
import net.dorneto.inceptus.logic.mob.MobLogicFactory;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.persist.ActiveScenePersist;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.save.SaveMeta;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.IdUtils;

import platform.PlatformAPI;

/**
 * Holds the engine, HUD positions and a set of flags. Of these flags, only petsEnabled,
 * gameOverLooped and gameOverCallback are read in this class; the rest are read elsewhere through
 * the accessors.
 */
public class LocalPlayer extends Player implements SceneObserver {

    protected GameEngine engine;

    protected Vec2D cameraOffset;

    protected double hudPosition;
    protected double bindingsPosition;
    protected double healthPosition;

    /**
     * When true, a death resets the player data at once and shows no game-over layers.
     */
    protected boolean gameOverLooped;
    protected boolean petsEnabled = true;

    /**
     * Runs at the end of every death, on both paths. On a looped game over, a set callback also
     * stops the automatic return to the save point.
     */
    protected Runnable gameOverCallback;

    protected boolean infiniteConsumables = false;

    protected boolean warpEnabled = true;
    protected boolean tilesBroken = false;

    protected boolean missinglassesEnabled = true;

    /**
     * The controls argument is not stored; getControls always asks the engine.
     */
    public LocalPlayer(GameEngine engine, IGameControls controls) {
        this.engine = engine;
    }

    public boolean isTilesBroken() {
        return tilesBroken;
    }

    public void setTilesBroken(boolean tilesBroken) {
        this.tilesBroken = tilesBroken;
    }

    public boolean isWarpEnabled() {
        return warpEnabled;
    }

    public void setWarpEnabled(boolean warpEnabled) {
        this.warpEnabled = warpEnabled;
    }

    public boolean isMissinglassesEnabled() {
        return missinglassesEnabled;
    }

    public void setMissinglassesEnabled(boolean missinglassesEnabled) {
        this.missinglassesEnabled = missinglassesEnabled;
    }

    public boolean hasInfiniteConsumables() {
        return infiniteConsumables;
    }

    public void setInfiniteConsumables(boolean infiniteConsumables) {
        this.infiniteConsumables = infiniteConsumables;
    }

    public boolean isGameOverLooped() {
        return gameOverLooped;
    }

    public void setGameOverLooped(boolean gameOverLooped) {
        this.gameOverLooped = gameOverLooped;
    }

    public void setGameOverCallback(Runnable gameOverCallback) {
        this.gameOverCallback = gameOverCallback;
    }

    public boolean isPetsEnabled() {
        return petsEnabled;
    }

    public void setPetsEnabled(boolean petsEnabled) {
        this.petsEnabled = petsEnabled;
    }

    public IGameControls getControls() {
        return engine.getControls();
    }

    public GameEngine getEngine() {
        return engine;
    }

    public Vec2D getCameraOffset() {
        return cameraOffset;
    }

    public void setCameraOffset(Vec2D cameraOffset) {
        this.cameraOffset = cameraOffset;
    }

    public double getHudPosition() {
        return hudPosition;
    }

    public void setHudPosition(double hudPosition) {
        this.hudPosition = hudPosition;
    }

    public double getBindingsPosition() {
        return bindingsPosition;
    }

    public void setBindingsPosition(double bindingsPosition) {
        this.bindingsPosition = bindingsPosition;
    }

    public double getHealthPosition() {
        return healthPosition;
    }

    public void setHealthPosition(double healthPosition) {
        this.healthPosition = healthPosition;
    }

    /**
     * The continue listener counts the death, clears death states and hearts, drops the stored
     * scenes and loads the save-point scene. Once it loads, it moves every player mob there to the
     * saved position.
     */
    private SaveMenuLayer makeSaveGameOverMenu(SaveMenuLayer.Kind kind, final IWorld world) {
        final PlayerData pd = world.getPlayerData();
        SaveMenuLayer layer = new SaveMenuLayer(engine, kind);
        layer.setContinueListener(new Runnable() {
            public void run() {
                pd.setDeaths(pd.getDeaths()+1);
                pd.clearDeathStates();
                pd.resetHearts();
                ((ActiveScenePersist)world.getPersist(Persist.Kind.SCENE)).clearScenes();
                world.gotoScene(LocalPlayer.this, pd.getSavePointScene(), new IWorld.SceneLoadListener() {
                    public void onLoad(Scene scene) {
                        for (PlayerMob m: scene.getPlayerMobs()) {
                            m.setPosition(pd.getSavePointPos());
                            m.setInitialScenePosition(pd.getSavePointPos());
                        }
                    }
                });
            }
        });
        return layer;
    }

    public void sendDeath(final IWorld world) {
        // The view service may be absent, so the timelapse segment is recorded only when one
        // exists.
        if (engine.getViewService() != null) {
            engine.getViewService().forceRecordTimelapseSegment();
        }

        if (isGameOverLooped()) {
            PlayerData pd = world.getPlayerData();
            pd.setDeaths(pd.getDeaths()+1);
            pd.clearDeathStates();
            pd.resetHearts();
            // With a callback set, returning to the save point is left to the callback, which runs
            // below.
            if (gameOverCallback == null) {
                world.gotoScene(this, pd.getSavePointScene());
            }
        }
        else {
            FadeLayer layer = new FadeLayer(engine, -1, 546, 1.0);
            layer.setOverlay(false);
            // Only a permadeath local world marks its save dead before the permadeath screen.
            // Every other death leads to the save menu built above.
            if (world.isPermadeath() &&
                    world instanceof LocalWorld) {
                destroySave(world);
                layer.followedBy(new PermadeathGameOverLayer(engine, PermadeathGameOverLayer.Kind.DEATH));
            }
            else {
                layer.followedBy(makeSaveGameOverMenu(SaveMenuLayer.Kind.DEATH, world));
            }
            engine.pushLayer(layer);
        }

        // Runs after the data reset or after the layer push, so the callback sees the finished
        // death handling.
        if (gameOverCallback != null) {
            gameOverCallback.run();
        }
    }

    /**
     * Marks the save as dead instead of deleting it: it refreshes the metadata, sets the dead flag
     * and writes the file inside doPrivileged. Exceptions are printed and not thrown, so sendDeath
     * still pushes its game-over layers when the write fails.
     */
    public void destroySave(final IWorld world) {
        // Checked only when assertions are enabled; sendDeath tests the same condition before
        // calling.
        assert world.isPermadeath() &&
                world instanceof LocalWorld;
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                try {
                    ISaveFile sf = world.getSaveFile();
                    // Nothing is written when the world has no save file or refuses to save.
                    if (sf != null && world.canSave()) {
                        SaveMeta meta = updateSaveMeta(world);
                        meta.dead = true;
                        sf.setMeta(meta);
                        sf.save();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * The tween layer is pushed before the load starts, so the old scene stays on screen while the
     * new one loads. A redirecting scene points the tween at its target instead.
     */
    public void sendSceneTween(final Scene oldScene, String sceneId,
            Direction direction,
            final IWorld.SceneLoadListener onLoad) {
        final SceneTweenLayer tween = new SceneTweenLayer(engine,
                engine.getWorld(), oldScene, sceneId, direction);
        engine.pushLayer(tween);
        engine.getWorld().gotoScene(this, sceneId, new IWorld.SceneLoadListener() {
            public void onLoad(final Scene scene) {
                // With no redirect, the caller's listener is called for this scene and nothing
                // else happens.
                if (scene.getRedirect() == null) {
                    if (onLoad != null) onLoad.onLoad(scene);
                    return;
                }
                tween.setNewSceneId(scene.getRedirect());
                // A redirect position moves the mobs still in the old scene before the redirect
                // load runs.
                if (scene.getRedirectPosition() != null) {
                    for (final PlayerMob m: oldScene.getPlayerMobs()) {
                        m.setPosition(scene.getRedirectPosition());
                        m.setInitialScenePosition(scene.getRedirectPosition());
                    }
                }
                // This listener is handed on to the next load, so a redirect to a redirect points
                // the tween on again and the caller's listener sees only the final scene. A
                // redirect that gives a position has put the players where they land, so it gets
                // no listener to step them on from there.
                engine.getWorld().gotoScene(LocalPlayer.this, scene.getRedirect(),
                        scene.getRedirectPosition() == null ? this : null);
            }
        });
    }

    /**
     * Fills in the current and original location fields. The original fields are set only while
     * still null, so they keep the first map recorded.
     */
    protected void updateMapStatus(PlayerData data, IWorld world,
            String sceneId) {
        data.setCurrentScene(sceneId);

        // The map is looked up by the parent id of the scene; an unknown map leaves only the scene
        // and map id updated.
        String mapId = IdUtils.parentMapId(sceneId);
        GameMap map = world.getPersist(Persist.Kind.WORLD).getMap(mapId);

        if (data.getOriginalMapId() == null) {
            data.setOriginalMapId(mapId);
        }
        if (map != null) {
            data.getLastScenePerMap().put(map.id, sceneId);
            if (map.getMappingData() != null) {
                data.setCurrentMappedScene(sceneId);
            }
            if (map.getNormalizedWorldName() != null) {
                data.setCurrentNormalizedWorldName(map.getNormalizedWorldName());
                if (data.getOriginalNormalizedWorldName() == null) {
                    data.setOriginalNormalizedWorldName(map.getNormalizedWorldName());
                }
            }
            // The world name is written as the current map name first, and a description then
            // overwrites it. For example, a map with both ends with its description as the map
            // name.
            if (map.getWorldName() != null) {
                data.setCurrentWorldName(map.getWorldName());
                data.setCurrentMapName(map.getWorldName());
                if (data.getOriginalWorldName() == null) {
                    data.setOriginalWorldName(map.getWorldName());
                }
            }
            if (map.getDescription() != null) {
                if (data.getOriginalMapName() == null) {
                    data.setOriginalMapName(map.getDescription());
                }
                data.setCurrentMapName(map.getDescription());
            }
        }
        // The map id is written only when it differs from the stored one.
        if (data.getCurrentMapId() == null || !data.getCurrentMapId().equals(mapId)) {
            data.setCurrentMapId(mapId);
        }
    }

    /**
     * Searches each list entry and then the chain of player mobs it holds. For example, with A
     * (index 0) holding B (index 1), a search for 1 fails on A, moves to B and returns B. Returns
     * null when no mob matches.
     */
    private PlayerMob findPlayerMob(List<PlayerMob> list, int playerIndex) {
        for (PlayerMob v: list) {
            while (v != null) {
                if (v.getPlayerIndex() == playerIndex)
                    return v;
                else if (v.getHolding() instanceof PlayerMob)
                    v = (PlayerMob) v.getHolding();
                else
                    break;
            }
        }
        return null;
    }

    /**
     * Makes a fresh mob at pos for playerIndex. The current tunic is added as an active effect and
     * applied before the mob joins the scene.
     */
    public PlayerMob spawnPlayer(IWorld world, Scene scene, Vec2D pos,
            PlayerData data, int playerIndex) {
        PlayerMob mob = new PlayerMob(scene.makeMobId(), data, playerIndex);
        // The "coffee" board id swaps the spritesheet; every other board keeps the default.
        if ("coffee".equals(engine.getConfig().getBoardId())) {
            mob.setSpritesheetName("lanceplayer");
        }
        mob.setPosition(pos);
        mob.setInitialScenePosition(pos);
        if (data.getCurrentTunic() != null) {
            TunicPotion tunic = data.getCurrentTunic();
            ActiveEffect e = new ActiveEffect(tunic.getEffect(), false,
                    tunic.getDescription().color.pindx);
            mob.getEffects().add(e);
            e.apply(world, scene, mob);
        }
        scene.addMob(mob);
        // Any player index above 0 sets the co-op achievement, on every such spawn.
        if (playerIndex > 0) {
            PlatformAPI.setAchievement("coop");
        }
        return mob;
    }

    /**
     * Runs for every scene entry. It updates the map status even when the scene cannot be found,
     * and returns early in that case.
     */
    public void onChangeScene(final IWorld world, List<PlayerMob> controlling, String newSceneId) {
        final PlayerData pd = world.getPlayerData();
        updateMapStatus(pd, world, newSceneId);

        final Scene scene = world.getPersist(Persist.Kind.SCENE).getScene(newSceneId);
        if (scene == null) return;

        // A scene with a respawn position becomes the save point as soon as it is entered.
        if (scene.getRespawnPos() != null) {
            pd.setSavePointScene(newSceneId);
            pd.setSavePointPos(scene.getRespawnPos());
        }
        // Mapping links are stored only on the first visit, when none exist for this scene.
        if (pd.getMappingData(scene.id) == null) {
            pd.addMappingData(scene.id, scene.getMappingLinks());
        }
        pd.setVisited(scene.id);

        // The first living controlling mob, or null, gives dead players a place to revive.
        PlayerMob safe = null;
        for (PlayerMob v: controlling) {
            if (!v.isDead()) {
                safe = v;
                break;
            }
        }

        // Try to find each player in the scene
        for (IGameControls.IPlayerControls pl: world.getPlayer().getControls().getPlayerControls()) {
            // Skips inactive controls and, until multiplayer is unlocked, every index other than
            // 0.
            if (!pl.isActive()
                    || (pl.getPlayerIndex() != 0 && !pd.isMultiplayerUnlocked())) {
                continue;
            }

            // Player was found on a previous scene
            PlayerMob prev = findPlayerMob(controlling, pl.getPlayerIndex());
            // A mob carried over from the last scene is copied into this scene. A lifted player
            // gets no mob of its own here.
            if (prev != null) {
                // ... migrate the player if not being held
                if (!prev.isLifted()) {
                    PlayerMob mob = new PlayerMob(scene.makeMobId(), prev);
                    // A dead mob is revived with state 0 and moved to the living player. With no
                    // living player, it keeps its own position.
                    if (mob.isDead()) {
                        // Revive dead players at a living player's position
                        mob.setState(0);
                        if (safe != null) {
                            mob.setPosition(safe.getPosition());
                            mob.setZ(safe.getZ());
                        }
                    }
                    mob.setInitialScenePosition(mob.getPosition());
                    scene.addMob(mob);
                }
                continue;
            }

            // Player wasn't migrated from previous scene
            spawnPlayer(world, scene, pd.getSavePointPos(), pd, pl.getPlayerIndex());
        }
        // Pets start at the scene's player mob position, so this comes after the player mobs are
        // added.
        createPetMobs(scene, pd, scene.getPlayerMob().getPosition());

        // A redirect applies its blueprint first and then loads the target. Players and pets are
        // moved only when a redirect position is given. The Everywhere script runs only for scenes
        // without a redirect.
        if (scene.getRedirect() != null) {
            final String redirect = scene.getRedirect();
            final Vec2D redirectPos = scene.getRedirectPosition();

            if (scene.getRedirectBlueprint() != null) {
                scene.getRedirectBlueprint().apply(world);
            }
            world.gotoScene(this, redirect, new IWorld.SceneLoadListener() {
                public void onLoad(Scene redirectScene) {
                    if (redirectPos != null) {
                        for (PlayerMob v: redirectScene.getPlayerMobs()) {
                            v.setPosition(redirectPos);
                            v.setInitialScenePosition(redirectPos);
                        }
                        recreatePetMobs(redirectScene, pd, redirectPos);
                    }
                }
            });
        } else {
            ScriptHook hook = new ScriptHook(scene, "scripts.Everywhere");
            hook.startScript(world, scene, null);
        }
    }

    /**
     * Removes the scene's pets and creates them again at the scene's player mob position.
     */
    public void recreatePetMobs(Scene scene, PlayerData pd, Vec2D safePos) {
        scene.removePets();
        createPetMobs(scene, pd, scene.getPlayerMob().getPosition());
    }

    public void createPetMobs(Scene scene, PlayerData pd, Vec2D safePos) {
        if (!petsEnabled) return;
        // Positions up to 2 units outside the scene still get pets. For example, with width 20, x
        // = 22 passes and x = 22.5 returns with no pets.
        if (safePos.x < -2 || safePos.y < -2
            || safePos.x > scene.getWidth()+2
            || safePos.y > scene.getHeight()+2) return;

        pd.updatePets();

        // Pets that players are holding already have mobs, so they are collected here to be
        // skipped below.
        List<Pet> createdPets = new ArrayList<Pet>();
        for (PlayerMob v: scene.getPlayerMobs()) {
            if (!(v.getHolding() instanceof PetMob)) continue;
            PetMob lifted = (PetMob) v.getHolding();
            createdPets.add(lifted.getPet());
        }
        for (Pet p: pd.getPets()) {
            if (createdPets.contains(p)) continue;
            // Inactive or dead pets get no mob, and createMob may return null, which adds nothing.
            if (!p.isActive() || p.isDead()) continue;
            PetMob mob = p.createMob(scene);
            if (mob != null) {
                scene.addMob(mob);
                // Each new pet is set a small y offset from the given position.
                mob.setPosition(safePos.add(0, -0.0125));
            }
        }
    }

    @Override
    public void onObjectUpdate(IWorld world, GameObject object) {
        
    }

    @Override
    public Player getOwner() {
        // The local player is its own owner.
        return this;
    }

    @Override
    public void playSound(String soundId) {
        engine.getSoundService().playSound(soundId);
    }

    /**
     * Returns null when there are no ids or the first is null. Otherwise the remaining ids are
     * chained with followedBy, so the boxes show in the given order.
     */
    private TextBoxLayer makeShowTextBoxes(String ... textBoxId) {
        if (textBoxId == null || textBoxId.length == 0 || textBoxId[0] == null)
            return null;

        TextBoxLayer layer = new TextBoxLayer(engine, textBoxId[0]);
        for (int i = 1; i < textBoxId.length; ++i) {
            layer.followedBy(new TextBoxLayer(engine, textBoxId[i]));
        }
        return layer;
    }

    public void showTextBoxes(String ... textBoxId) {
        TextBoxLayer layer = makeShowTextBoxes(textBoxId);
        if (layer == null) return;
        engine.pushLayer(layer);
    }

    public void showNewItem(GameItem item, PlayerMob mob,
            Scene scene, IWorld world) {
        showNewItem(item, mob, scene, world, null);
    }

    /**
     * Makes the mob hold up the item facing south, stopped in state 2 with its queued actions
     * cleared. Removing the layer puts the mob back and runs after.
     */
    public void showNewItem(GameItem item, final PlayerMob mob,
            final Scene scene, final IWorld world, final Runnable after) {
        final PlayerMobLogic logic = (PlayerMobLogic) mob.getLogic(new MobLogicFactory(), mob.logicCache);
        // A lifted object that is not an item is thrown first, so the item can take its place.
        if (mob.getHolding() != null && !(mob.getHolding() instanceof GameItem)) {
            logic.throwLiftedObject(mob, scene, world, Direction.O);
        }
        mob.setHolding(item);
        // The facing is kept so that onRemoved can restore it once the layer closes.
        final Direction originalDirection = mob.getDirectionFacing();
        mob.setDirectionFacing(Direction.S);
        mob.setAnimated(false);
        mob.setState(2);
        mob.getActions().clear();
        // onRemoved clears the held item, restores the facing and normal state, and only then runs
        // the follow-up.
        NewItemLayer layer = new NewItemLayer(engine, item, mob) {
            @Override
            public void onRemoved() {
                super.onRemoved();
                mob.setHolding(null);
                mob.setDirectionFacing(originalDirection);
                logic.setStateNormal(mob, scene, world);
                if (after != null) after.run();
            }
        };
        engine.pushLayer(layer);
    }

    public boolean isCheating() {
        return engine.isCheatsEnabled();
    }

    /**
     * Fills the metadata object taken from the world's save file and returns it without writing.
     * destroySave sets its dead flag and saves it. The world must have a save file.
     */
    public SaveMeta updateSaveMeta(IWorld world) {
        SaveMeta meta = world.getSaveFile().getMeta();
        PlayerData pd = world.getPlayerData();
        meta.playerName = pd.getName();
        meta.worldName = pd.getCurrentWorldName();
        meta.hearts = pd.getHeartContainers();
        meta.money = pd.getCoins();

        // Artifacts are the ids of the inventory items in the configured saveMetaCategory, in the
        // order of the sorted view.
        List<String> list = new ArrayList<String>();
        for (GameItem item: pd.getInventory().getSortedView(
                Inventory.config().getString("saveMetaCategory"))) {
            list.add(item.id());
        }
        meta.artifacts = list;
        meta.permadeath = world.isPermadeath();
        meta.worldTime = world.getWorldTimer().getTotal();
        meta.playTime = engine.getPlayTimer().getTotal();
        meta.extraPuns = engine.getConfig().isExtraPuns();
        meta.extraDamage = engine.getConfig().isExtraDamage();
        return meta;
    }
}
