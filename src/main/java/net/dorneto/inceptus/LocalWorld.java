/*
 * Runs a single-player world on top of AbstractWorld, keeping state in four stacked persistence
 * layers: world, quest, active map and active scene. A map request is served from the active map
 * layer, else deep-copied from the quest layer, else generated asynchronously from a blueprint
 * stored in the world layer. The generated result is stored and announced on the engine's task
 * queue. Scenes are deep-copied from their map into the scene layer when loaded. Each tick revives
 * keep-alive maps, evicts unobserved scenes and maps, ticks the remaining scenes, then drains
 * runnables queued for the end of the tick. Saving writes the world and quest layers plus save
 * metadata, and ticks do nothing while a save is flagged.
 */
package net.dorneto.inceptus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.SerialClone;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.IGameGenerator;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.mapgen.CaveGenerator;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.generator.mapgen.MapGenerator;
import net.dorneto.inceptus.generator.mapgen.OverworldMapGenerator;
import net.dorneto.inceptus.generator.mapgen.SerialMapGenerator;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.logic.mob.MobLogicFactory;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.ActiveMapPersist;
import net.dorneto.inceptus.persist.ActiveScenePersist;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.QuestPersist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.player.SceneObserver;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.save.SaveMeta;
import net.dorneto.inceptus.util.IProgressListener;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.PhaseTimer;
import net.dorneto.inceptus.util.SmoothProgressGenerator;
import net.dorneto.json.JSON;

/**
 * World with exactly one local player, whose observer subscriptions decide which scenes and maps
 * stay in memory.
 */
public class LocalWorld
extends AbstractWorld
{
    /**
     * The local player; its id is the key used in the scene and map observer sets.
     */
    protected LocalPlayer player;
    
    /* Map ID -> IDs of the players observing a scene in that map */
    protected Map<String, Set<String>> mapObservers;
    
    /**
     * Layers from broadest to narrowest; each later one is built on the previous one in initWorld.
     */
    protected WorldPersist worldPersist;
    protected QuestPersist questPersist;
    protected ActiveMapPersist mapPersist;
    protected ActiveScenePersist scenePersist;
    protected ISaveFile saveFile;
    protected IGameGenerator generator;
    protected boolean permadeath;
    /**
     * loading is true from construction until initWorld finishes, and again while a loadScene is
     * pending; saving is set from outside and makes tick and stealthTick return early.
     */
    protected boolean loading, saving;
    protected boolean saveEnabled;
    /**
     * Drained in FIFO order at the end of tick; a runnable added while draining also runs in that
     * same tick, because the loop rechecks the size.
     */
    protected List<Runnable> endOfTickRunnables;
    protected GameEngine engine;
    
    public LocalWorld(GameEngine engine, ISaveFile saveFile, IGameGenerator generator) {
        // Tick period in whole milliseconds, e.g. a desired rate of 60 gives 1000/60 = 16.67,
        // truncated to 16.
        super((int)(1000.0 / engine.getDesiredTickRate()));
        endOfTickRunnables = new ArrayList<Runnable>();
        
        this.engine = engine;
        this.saveFile = saveFile;
        this.generator = generator;
        this.loading = true;
        this.saveEnabled = true;
        initWorld();
    }
    
    @Override
    public void setSaveEnabled(boolean en) {
        saveEnabled = en;
    }
    
    @Override
    public boolean isLoading() {
        return loading;
    }
    
    @Override
    public boolean isSaving() {
        return saving;
    }
    
    @Override
    public void setSaving(boolean en) {
        saving = en;
    }
    
    /**
     * The order matters: the generator builds a fresh world only when the save has no WORLD entry,
     * and restore then loads saved data into the world layer. The quest layer is built and
     * restored only after that. The map and scene layers start empty here. Permadeath from the
     * save meta can only switch the flag on, never off.
     */
    private void initWorld() {
        worldPersist = new WorldPersist(this);
        
        if (saveFile == null || !saveFile.has("WORLD"))
            generator.createWorld(this);
        
        if (saveFile != null) {
            worldPersist.restore(saveFile);
          
            if (saveFile.getMeta().permadeath)
                permadeath = true;
        }
        
        questPersist = new QuestPersist(worldPersist);
        questPersist.setWorldPersist(worldPersist);
        if (saveFile != null)
            questPersist.restore(saveFile);
        
        mapPersist = new ActiveMapPersist(questPersist);
        scenePersist = new ActiveScenePersist(mapPersist);
        
        mapObservers = new HashMap<String, Set<String>>();
        
        // Resumes the inherited world clock from the saved time; without a save file it keeps its
        // initial value.
        if (saveFile != null)
            worldTimer.setTime(saveFile.getMeta().worldTime);
        
        // Reloads keep-alive maps from stored copies only; nothing is generated during
        // construction.
        revivifyKeepAliveMaps();
        loading = false;
    }
    
    @Override
    public void setPlayer(LocalPlayer player) {
        // Removes the old player's id from every scene and map observer set, so the eviction
        // passes in tick can drop whatever it was watching.
        if (this.player != null) {
            for (Set<String> s : sceneObservers.values())
                s.remove(this.player.id);
            for (Set<String> s : mapObservers.values())
                s.remove(this.player.id);
        }
        this.player = player;
        
        // Clearing the current scene first makes the move to the save-point scene a fresh entry.
        PlayerData playerData = getPlayerData();
        playerData.setCurrentScene(null);
        gotoScene(player, playerData.getSavePointScene());
    }
    
    @Override
    public LocalPlayer getPlayer() {
        return player;
    }
    
    @Override
    public Scene getScene(String id) {
        return scenePersist.getScene(id);
    }
    
    /**
     * Starts from the generator's player data, then applies the player name from the save meta
     * when present. It forces glitch mode when a local player's engine config asks for it by
     * default.
     */
    protected PlayerData createPlayerData(Player player) {
        PlayerData result = generator.createPlayerData(this, player);
        
        if (saveFile != null) {
            SaveMeta meta = saveFile.getMeta();
            if (meta != null && meta.playerName != null)
                result.setName(meta.playerName);
        }
        if (player instanceof LocalPlayer && ((LocalPlayer)player).getEngine().getConfig().isDefaultGlitch())
            result.setForceGlitch(true);
        
        return result;
    }
    
    @Override
    public boolean hasPlayerData() {
        // Unlike getPlayerData, this never creates data; it needs player to be set.
        return (worldPersist.getPlayerData(player.id) != null);
    }
    
    @Override
    public synchronized PlayerData getPlayerData() {
        // Created lazily on first access and stored in the world layer, so later calls return the
        // same object.
        PlayerData result = worldPersist.getPlayerData(player.id);
        if (result == null)
            worldPersist.put(result = createPlayerData(player));
        return result;
    }
    
    /**
     * Map id to callbacks waiting on a generation in progress; a key's presence marks that map as
     * being generated.
     */
    private Map<String, List<MapLoadListener>> generatorListeners = new HashMap<String,List<MapLoadListener>>();
    
    protected boolean generateMap(final String id, MapLoadListener cb) {
        System.out.println("Generating "+id+" : " + Thread.currentThread().getName());
        // A second request for a map already being generated only queues its callback, so one map
        // is never generated twice at once.
        if (generatorListeners.containsKey(id)) {
            if (cb != null) generatorListeners.get(id).add(cb);
            return true;
        }
        
        JSON blueprint = worldPersist.getJSON("blueprint:"+id);
        // Without a blueprint there is nothing to generate; loadMap turns this false into an
        // exception.
        if (blueprint == null) return false;
        Long seed = worldPersist.getLong("blueprint-seed:"+id);
        // A random fallback seed means the layout is not reproducible from the save.
        if (seed == null) { // just in case
            Random rand = new Random();
            seed = rand.nextLong();
        }
        final Random rand = new Random(seed);
        
        String type = worldPersist.getString("blueprint-map-type:"+id);
        
        final MapGenerator gen;
        
        // The stored map type picks the generator. A null or unrecognised type falls through to
        // the dungeon generator; the assert only checks this when assertions are enabled.
        if ("OVERWORLD".equals(type)) {
            gen = new OverworldMapGenerator(this, generator, rand);
        }
        else if ("TMX".equals(type)) {
            gen = new TMXMapGenerator(rand);
        }
        else if ("SERIAL".equals(type)) {
            gen = new SerialMapGenerator(rand, engine);
        }
        else if ("CAVE".equals(type)) {
            gen = new CaveGenerator(seed);
        }
        else {
            assert (type == null || "DUNGEON".equals(type));
            gen = new DungeonMapGenerator(seed);
        }
        
        final IGameGenerator.IObserver observer = generator.getObserver();
        if (observer != null)
            observer.notifyGeneration(gen);
        
        if (!generatorListeners.containsKey(id))
            generatorListeners.put(id, new ArrayList<MapLoadListener>());
        if (cb != null) {
            generatorListeners.get(id).add(cb);
        }
        
        gen.setBlueprint(blueprint);
        // Completion may arrive on the generator's own thread, so storing the map and firing
        // listeners is handed to the engine task queue. The listener list is removed after firing,
        // so a later request no longer counts as in progress.
        gen.asyncGenerate(id, new PartGenerator.ICompleteListener<GameMap>() {
            public void generationDone(final GameMap obj) {
                engine.queueTask(new Runnable() {
                    public void run() {
                        if (observer != null) {
                            observer.notifyMappingData(obj.getMappingData());
                            observer.notifyGenerationComplete(gen);
                        }
                        
                        worldPersist.put(obj);
                        
                        if (generatorListeners.containsKey(id)) {
                            for (MapLoadListener l : generatorListeners.get(id))
                                l.onLoad(id);
                            generatorListeners.remove(id);
                        }
                    }
                });
            }
        });
        
        return true;
    }
    
    public void loadMap(String id, final MapLoadListener cb) {
        loadMap(id, cb, true);
    }
    
    /**
     * The callback runs at once when the map is already active or held by the quest layer, and
     * later from the engine queue when generation is needed. With gen false and no stored copy, it
     * returns silently and never calls the callback.
     */
    protected void loadMap(final String id, final MapLoadListener cb, boolean gen) {
        GameMap result = mapPersist.getMap(id);
        if (result != null) {
            if (cb != null) cb.onLoad(id);
            return;
        }
        
        result = questPersist.getMap(id);
        if (result != null) {
            // A deep copy keeps changes to the active map from touching the quest layer's copy
            // until it is flushed.
            mapPersist.put(SerialClone.clone(result));
            if (cb != null) cb.onLoad(id);
            return;
        }
        
        // Short-circuit: when gen is false, generateMap is never called and no exception is
        // thrown.
        if (gen && !generateMap(id, new MapLoadListener() {
            public void onLoad(String mapId) {
                // The generated map was put in the world layer; it is read back through the quest
                // layer and cloned into the active layer, as in the branch above.
                mapPersist.put(SerialClone.clone(questPersist.getMap(mapId)));
                if (cb != null)
                    cb.onLoad(mapId);
            }
        })) {
            throw new RuntimeException(
                    "Request for map "+id+" which doesn't exist and has no blueprint.");
        }
    }
    
    /**
     * Returns the first progress value found, from the narrowest layer to the broadest, and 0 when
     * no layer reports one.
     */
    public double getMapLoadProgress(String id) {
        if (mapPersist.getMapLoadProgress(id) != null)
            return mapPersist.getMapLoadProgress(id);
        else if (questPersist.getMapLoadProgress(id) != null)
            return questPersist.getMapLoadProgress(id);
        else if (worldPersist.getMapLoadProgress(id) != null)
            return worldPersist.getMapLoadProgress(id);
        else
            return 0;
    }
    
    /**
     * Also records the observer's owner against the scene's parent map, which keeps that map out
     * of removeEmptyMaps.
     */
    @Override
    public void subscribeObserver(SceneObserver obs, String sceneId) {
        super.subscribeObserver(obs, sceneId);
        
        String mapId = IdUtils.parentMapId(sceneId);
        Set<String> observers = mapObservers.get(mapId);
        if (observers == null)
            mapObservers.put(mapId, observers = new HashSet<String>());
        observers.add(obs.getOwner().id);
    }
    
    @Override
    public void unsubscribeObserver(SceneObserver obs, String sceneId) {
        super.unsubscribeObserver(obs, sceneId);
        
        String mapId = IdUtils.parentMapId(sceneId);
        // The owner stays on the map while any scene of that map has any observer at all. For
        // example, leaving scene A1 while A2 of the same map is still observed keeps the id in map
        // A's set.
        boolean none = true;
        for (String s : sceneObservers.keySet()) {
            if (!sceneObservers.get(s).isEmpty() &&
                    IdUtils.parentMapId(s).equals(mapId)) {
                none = false;
                break;
            }
        }
        
        if (none) {
            Set<String> observers = mapObservers.get(mapId);
            if (observers != null)
                observers.remove(obs.getOwner().id);
        }
    }
    
    /**
     * The loading flag stays true until the map is ready and the scene is active. An already
     * active scene is reused; otherwise the map's copy is cloned into the scene layer.
     */
    @Override
    public void loadScene(final String id, final SceneLoadListener cb) {
        loading = true;
        loadMap(IdUtils.parentMapId(id), new MapLoadListener() {
            public void onLoad(String mapId) {
                Scene result = scenePersist.getScene(id);
                if (result == null) {
                    Scene inactive = mapPersist.getScene(id);
                    if (inactive == null)
                        System.out.println("Unable to find scene "+id+" in map "+mapId);
                    result = SerialClone.clone(inactive);
                    scenePersist.put(result);
                }
                
                loading = false;
                if (cb != null)
                    cb.onLoad(result);
            }
        });
    }
    
    @Override
    public void loadScene(String id) {
        loadScene(id, null);
    }
    
    @Override
    public Persist getPersist(Persist.Kind kind) {
        switch (kind) {
        case WORLD: return worldPersist;
        case QUEST: return questPersist;
        case MAP: return mapPersist;
        case SCENE: return scenePersist;
        default: return null;
        }
    }
    
    /**
     * Iterates over a copy because scenes are removed from the layer inside the loop. Evicted
     * scenes also have their active scripts cleared.
     */
    protected void removeEmptyScenes() {
        for (Scene s : new ArrayList<Scene>(scenePersist.getScenes())) {
            Set<String> observers = sceneObservers.get(s.id);
            if (observers != null && observers.size() > 0)
                continue;
            
            scenePersist.removeScene(s.id);
            sceneObservers.remove(s.id);
            
            if (s.getActiveScripts() != null)
                s.getActiveScripts().clear();
        }
    }
    
    /**
     * Keep-alive maps are never evicted. Unobserved maps are dropped from the active layer and
     * flushed from the quest and world layers.
     */
    protected void removeEmptyMaps() {
        for (GameMap m : new ArrayList<GameMap>(mapPersist.getMaps())) {
            if (mapPersist.getKeepAliveMapIds().contains(m.id))
                continue;
            
            Set<String> observers = mapObservers.get(m.id);
            if (observers == null || observers.size() == 0) {
                mapPersist.removeMap(m.id);
                mapObservers.remove(m.id);
                questPersist.flushMap(m.id);
                worldPersist.flushMap(m.id);
            }
        }
    }
    
    protected void revivifyKeepAliveMaps() {
        for (String id : mapPersist.getKeepAliveMapIds())
            loadMap(id, null, false); // don't generate
    }
    
    /**
     * Scenes are evicted before maps, and both before scenes are ticked, so unobserved scenes are
     * not ticked this round. A new mob logic factory is made each tick.
     */
    @Override
    public void tick() {
        // With assertions disabled, the early return still skips the whole tick during a save.
        assert (!saving);
        if (saving)
            return;
        
        super.tick();
        
        revivifyKeepAliveMaps();
        removeEmptyScenes();
        removeEmptyMaps();
        
        IMobLogicFactory mobLogicFactory = new MobLogicFactory();
        for (Scene s : scenePersist.getScenes()) {
            tickScene(s, mobLogicFactory);
        }
        
        while (endOfTickRunnables.size() > 0) {
            endOfTickRunnables.remove(0).run();
        }
    }
    
    @Override
    public void stealthTick() {
        // Apart from this saving check, the method does nothing.
        assert (!saving);
        if (saving)
            return;
        
    }
    
    @Override
    public boolean canSave() {
        return saveFile != null && saveEnabled;
    }
    
    @Override
    public void save() {
        save(null);
    }
    
    /**
     * Progress is split into ranges: 0 to 0.5 for the world layer, 0.5 to 0.75 for the quest
     * layer, and 0.75 to 1.0 for the file write, which is smoothed because saveFile.save reports
     * nothing itself. The active map and scene layers are not written here.
     */
    @Override
    public void save(IProgressListener progress) {
        assert saving && !loading;
        
        PhaseTimer timer = new PhaseTimer();
        
        timer.enter("worldPersist.save");
        worldPersist.save(saveFile, IProgressListener.Wrapper.create(progress, 0, 0.5));
        timer.enter("questPersist.save");
        questPersist.save(saveFile, IProgressListener.Wrapper.create(progress, 0.5, 0.25));
        // Save metadata is refreshed only when a player is set; otherwise the file keeps its
        // existing meta.
        if (player != null) {
            timer.enter("SaveMeta.construct");
            SaveMeta meta = player.updateSaveMeta(this);
            timer.enter("SaveMeta.set");
            saveFile.setMeta(meta);
        }
        timer.enter("SaveFile.save");
        SmoothProgressGenerator smooth =
            new SmoothProgressGenerator(IProgressListener.Wrapper.create(progress, 0.75, 0.25), 1.0);
        saveFile.save();
        smooth.endProgress();
        if (progress != null) progress.progress(1.0);
        
        timer.complete();
    }
    
    @Override
    public void killMob(Mob m) {
        // Only once-per-quest mobs leave the quest layer; other mobs are removed from the active
        // map and scene, while the quest layer's copy still holds them.
        if (m.isOncePerQuest())
            getPersist(Persist.Kind.QUEST).removeMob(m.id);
        getPersist(Persist.Kind.MAP).removeMob(m.id);
        getPersist(Persist.Kind.SCENE).removeMob(m.id);
    }
    
    @Override
    public boolean isPermadeath() {
        return permadeath;
    }
    
    public void setPermadeath(boolean permadeath) {
        this.permadeath = permadeath;
    }

    @Override
    public ISaveFile getSaveFile() {
        return saveFile;
    }
    
    @Override
    public void atEndOfTick(Runnable runnable) {
        endOfTickRunnables.add(runnable);
    }
    
    /**
     * Spawns at the scene's player mob's initial position. It does this for each controller slot
     * that has no mob yet and is active and alive, where slot 0 or multiplayer being unlocked
     * allows it.
     */
    protected void spawnPlayers(Scene scene) {
        if (scene.getPlayerMob() == null)
            return;
        
        Vec2D position = scene.getPlayerMob().getInitialScenePosition();
        
        for (IGameControls.IPlayerControls controls : getPlayer().getControls().getPlayerControls()) {
            if (scene.getPlayerMob(controls.getPlayerIndex()) == null &&
                controls.isActive() && !getPlayerData().isDead(controls.getPlayerIndex()) &&
                (controls.getPlayerIndex() == 0 || getPlayerData().isMultiplayerUnlocked())) {
                
                getPlayer().spawnPlayer(this, scene, position,
                        getPlayerData(), controls.getPlayerIndex());
            }
        }
    }
    
    /**
     * Reports death only when the scene has player mobs, every one of them is dead, and no active
     * controller has a living player slot. Only then is sendDeath called.
     */
    protected boolean checkPlayerDeath(Scene scene) {
        if (scene.getPlayerMobs().size() == 0)
            return false;
        
        for (PlayerMob playerMob : scene.getPlayerMobs()) {
            if (!playerMob.isDead())
                return false;
        }
        
        for (IGameControls.IPlayerControls controls : getPlayer().getControls().getPlayerControls()) {
            if (controls.isActive() &&
                !getPlayerData().isDead(controls.getPlayerIndex()))
                
                return false;
        }
        
        getPlayer().sendDeath(this);
        
        return true;
    }
    
    /**
     * Every living player mob must request the same target scene; dead mobs are ignored. For
     * example, two living mobs both targeting X run the first request's callback, while one with
     * no request returns false. With no living mobs, req stays null and nothing happens.
     */
    protected boolean checkSceneChange(Scene scene) {
        PlayerMob.SceneRequest req = null;
        for (PlayerMob playerMob : scene.getPlayerMobs()) {
            if (playerMob.isDead())
                continue;
            
            if (playerMob.getSceneRequest() == null)
                return false;
            else if (req == null)
                req = playerMob.getSceneRequest();
            else if (!req.targetSceneId.equals(playerMob.getSceneRequest().targetSceneId))
                return false;
        }
        
        if (req != null) {
            req.callback.run();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Players spawn before the scene logic runs, and a scene change is only considered when the
     * death check did not fire.
     */
    @Override
    protected void tickScene(Scene scene, IMobLogicFactory factory) {
        spawnPlayers(scene);
        super.tickScene(scene, factory);
        if (!checkPlayerDeath(scene))
            checkSceneChange(scene);
    }
}
