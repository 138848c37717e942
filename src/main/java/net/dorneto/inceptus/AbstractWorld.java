/*
 * Provides shared world behaviour: switching scenes with load-script dispatch, per-scene observer
 * bookkeeping for sounds, and per-tick updates of scripts, mobs and blocks. World variables are
 * read from quest persistence first and world persistence second, and written only to quest
 * persistence. gotoScene subscribes the observer, detaches the player from the old scene, then
 * does the rest in the listener it hands to loadScene. Observers are stored once by owner id,
 * while a second map lists which owner ids watch each scene.
 */
package net.dorneto.inceptus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.inceptus.logic.block.IBlockLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.model.GameVar;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.QuestPersist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.player.SceneObserver;
import net.dorneto.inceptus.scripting.IScript;
import net.dorneto.inceptus.scripting.ScriptErrorHandler;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.WorldTimer;
import net.dorneto.json.JSON;

public abstract class AbstractWorld implements IWorld {

    /**
     * Maps a scene id to the owner ids watching it; playSound resolves those ids through the
     * observers map.
     */
    protected Map<String,Set<String>> sceneObservers =
        new HashMap<String,Set<String>>();
    /**
     * Observers keyed by owner id; subscribing again replaces the entry, and unsubscribeObserver
     * leaves it here, removing only the scene membership.
     */
    protected Map<String,SceneObserver> observers =
        new HashMap<String, SceneObserver>();
    protected WorldTimer worldTimer;

    public AbstractWorld(int dupeProtectorSeed) {
        this.worldTimer = new WorldTimer(dupeProtectorSeed);
    }

    @Override
    public void setSaveEnabled(boolean b) {}

    @Override
    public WorldTimer getWorldTimer() {
        return worldTimer;
    }

    @Override
    public long getTime() {
        return getWorldTimer().getTotal();
    }

    @Override
    public boolean isPermadeath() {
        return false;
    }

    /**
     * Load a scene and put the player in it, running scene load scripts.
     * Performs all logic to switch information about the player's
     * scene where needed and cause scene load events.
     */
    @Override
    public void gotoScene(final LocalPlayer player, final String sceneId,
                          final SceneLoadListener listener) {
        final PlayerData playerData = getPlayerData();
        final String oldSceneId = playerData.getCurrentScene();
        final Scene oldScene = oldSceneId == null ? null :
            getPersist(Persist.Kind.SCENE).getScene(oldSceneId);
        // Unsubscribing is only considered when the scene really changes, so reloading the current
        // scene keeps its subscription.
        final boolean doUnsubscribe = oldSceneId != null && !oldSceneId.equals(sceneId);
        // Subscription comes before loadScene, so sounds played for the new scene from the load
        // callback already reach this observer.
        subscribeObserver(player, sceneId);

        // The old scene's player mobs are copied before removal so they can still be passed to
        // onChangeScene once the old scene no longer holds them.
        final List<PlayerMob> oldMobs = new ArrayList<PlayerMob>();

        if (oldScene != null) {
            oldMobs.addAll(oldScene.getPlayerMobs());
            oldScene.removePlayerMobAndPets();
        }

        loadScene(sceneId, new SceneLoadListener() {
            @Override
            public void onLoad(Scene scene) {
                player.onChangeScene(AbstractWorld.this, oldMobs, sceneId);
                // Checked after onChangeScene: the old subscription is dropped only if the
                // player's current scene is no longer the old one.
                if (doUnsubscribe && !playerData.getCurrentScene().equals(oldSceneId)) {
                    unsubscribeObserver(player, oldSceneId);
                }
                if (listener != null) {
                    listener.onLoad(scene);
                }

                // Scene, mob and block load scripts run in that order, none run while the player's
                // tiles are broken, and grid cells without a block are skipped.
                if (!getPlayer().isTilesBroken()) {
                    if (scene.getOnSceneLoad() != null) {
                        scene.getOnSceneLoad().startScript(AbstractWorld.this, scene, null);
                    }

                    for (Mob m : scene.getMobs()) {
                        if (m.getOnSceneLoad() != null) {
                            m.getOnSceneLoad().startScript(AbstractWorld.this, scene, null);
                        }
                    }
                    for (int x = 0; x < scene.getWidth(); x++) {
                        for (int y = 0; y < scene.getHeight(); y++) {
                            Block t = scene.getBlock(x,y);
                            if (t != null && t.getOnSceneLoad() != null) {
                                t.getOnSceneLoad().startScript(AbstractWorld.this, scene, null);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void gotoScene(final LocalPlayer player, final String sceneId) {
        gotoScene(player, sceneId, null);
    }

    @Override
    public void subscribeObserver(SceneObserver obs, String sceneId) {
        Set<String> set = sceneObservers.get(sceneId);
        if (set == null) {
            set = new HashSet<String>();
            sceneObservers.put(sceneId, set);
        }
        observers.put(obs.getOwner().id, obs);
        set.add(obs.getOwner().id);
    }

    @Override
    public void unsubscribeObserver(SceneObserver obs, String sceneId) {
        Set<String> set = sceneObservers.get(sceneId);
        if (set != null) {
            set.remove(obs.getOwner().id);
        }
    }

    @Override
    public void tick() {
        worldTimer.tick();
    }

    protected void tickMob(Mob mob, boolean timeFrozen, IMobLogicFactory mobFactory, Scene scene) {
        // hasMoved is sampled before the tick so onFirstMove fires only on the tick where it turns
        // from false to true.
        boolean wasMoved = mob.hasMoved();
        mob.logicCache = mob.getLogic(mobFactory, mob.logicCache);
        if (timeFrozen) {
            mob.logicCache.frozenTick(mob, scene, this);
        } else {
            mob.logicCache.tick(mob,scene, this);
        }
        if (mob.hasMoved() && !wasMoved) {
            ScriptHook onFirstMove = mob.getOnFirstMove();
            if (onFirstMove != null) {
                onFirstMove.startScript(this, scene, null);
            }
        }
    }

    protected void tickScene(Scene scene, IMobLogicFactory mobFactory) {
        // Scenes with no player mob are not updated at all.
        if (scene.getPlayerMobs().size() == 0) {
            return;
        }

        // A single player mob with time frozen freezes the scene: scripts are skipped and mobs and
        // blocks get frozenTick instead of tick.
        boolean timeFrozen = false;
        for (Mob mob: scene.getMobs()) {
            if (mob instanceof PlayerMob) {
                timeFrozen |= ((PlayerMob)mob).isTimeFrozen();
            }
        }

        if (!timeFrozen && scene.getActiveScripts() != null) {
            List<IScript> finished = new ArrayList<IScript>();
            // Iterates over a copy so the scene's script list can change during a script tick;
            // finished scripts are removed together afterwards.
            for (final IScript script:
                 new ArrayList<IScript>(scene.getActiveScripts())) {

                if (script.isFinished()) {
                    finished.add(script);
                } else {
                    // A false result from ScriptErrorHandler.wrap counts the script as finished,
                    // so it is removed.
                    if (!ScriptErrorHandler.wrap(script, new ScriptErrorHandler.ScriptTick(script))) {
                        finished.add(script);
                    }
                }
            }
            scene.getActiveScripts().removeAll(finished);
        }

        // A world-frozen scene still runs its scripts above but skips all mob and block updates.
        if (scene.isWorldFrozen()) {
            return;
        }

        // 1. mob updates
        // 1a. nonplayer mob updates
        for (Mob mob: scene.getMobs()) {
            if (mob instanceof PlayerMob) continue;
            tickMob(mob, timeFrozen, mobFactory, scene);
        }

        // 1b. player mob updates
        for (Mob mob: new ArrayList<Mob>(scene.getPlayerMobs())) {
            // Player mobs tick after all other mobs, over a copy of the list.
            tickMob(mob, timeFrozen, mobFactory, scene);
        }

        // If no player mob remains after the mob ticks, block updates are skipped for this tick.
        if (scene.getPlayerMobs().size() == 0) {
            return;
        }

        // 2. tile updates
        for (int x = 0; x < scene.getWidth(); x++) {
            // Every cell of the width by height grid is visited, and its block logic gets
            // frozenTick or tick depending on timeFrozen.
            for (int y = 0; y < scene.getHeight(); y++) {
                IBlockLogic logic = scene.getBlock(x,y).getProperties().getLogic();
                if (timeFrozen) {
                    logic.frozenTick(x, y, scene, this);
                } else {
                    logic.tick(x, y, scene, this);
                }
            }
        }
    }

    @Override
    public void playSound(String id, String sceneId) {

        // Sounds go only to observers subscribed to that scene; a scene with no subscriber set is
        // ignored.
        Set<String> set = sceneObservers.get(sceneId);
        if (set == null) return;
        for (String oid: set) {
            observers.get(oid).playSound(id);
        }
    }

    @Override
    public void startScript(Scene scene, IScript<?> script) {
        scene.addActiveScript(script);
    }

    @Override
    public JSON getVar(String name) {
        JSON v = optVar(name);
        if (v == null) {
            throw new RuntimeException("No such world var "+name);
        }
        return v;
    }

    @Override
    public JSON getVar(String name, JSON dflt) {
        JSON v = optVar(name);
        if (v == null)
            return dflt;
        else
            return v;
    }

    @Override
    public JSON optVar(String name) {
        // The quest value wins; the world value is used only when the quest has no variable or a
        // null value, and the stored string is parsed as JSON.
        QuestPersist qper = (QuestPersist)getPersist(Persist.Kind.QUEST);
        WorldPersist wper = (WorldPersist)getPersist(Persist.Kind.WORLD);
        GameVar v = qper.getVar(name);
        if (v == null || v.getValue() == null) {
            v = wper.getVar(name);
        }
        if (v == null || v.getValue() == null) {
            return null;
        }
        else {
            return JSON.parse(v.getString());
        }
    }

    @Override
    public void setVar(String name, JSON value) {
        QuestPersist qper = (QuestPersist)getPersist(Persist.Kind.QUEST);
        String v = null;
        // A null value is stored as a JSON built from a null string rather than removing the
        // variable; world persistence is never written here.
        if (value != null) v = value.repr();
        qper.setVar(name, new JSON(v));
    }
}
