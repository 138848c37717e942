/*
 * Runs the game as a stack of layers. Each focused tick drains a concurrent task queue, updates
 * controls, gives every layer a stealth tick, and then fully ticks layers from the front of a
 * stack copy until the first non-overlay layer. Key events travel through the layers the same way.
 * Drawing collects views in stack order, and an opaque view discards the views collected before
 * it. Other threads, such as the save thread and generator callbacks, hand work back through the
 * task queue so that layer changes happen inside tick. When the stack empties, tick shuts the
 * engine down, and the current world is the last layer with a world in the stack's iteration
 * order.
 */
package net.dorneto.inceptus;

import assets.Assets;
import assets.LaunchConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.dorneto.assets.AssetPackage;
import net.dorneto.gameutil.Pair;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.generator.IGameGenerator;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.layer.CinematicLayer;
import net.dorneto.inceptus.logic.layer.CreditsLayer;
import net.dorneto.inceptus.logic.layer.GameLayer;
import net.dorneto.inceptus.logic.layer.GeneratorLayer;
import net.dorneto.inceptus.logic.layer.IGameLayer;
import net.dorneto.inceptus.logic.layer.LayerStack;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.logic.layer.ModeSelectLayer;
import net.dorneto.inceptus.logic.layer.PreTitleLayer;
import net.dorneto.inceptus.logic.layer.SafetyLayer;
import net.dorneto.inceptus.logic.layer.SavingLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.logic.layer.TitleLayer;
import net.dorneto.inceptus.logic.layer.WorldLayer;
import net.dorneto.inceptus.logic.layer.menu.KeyboardConfigureLayer;
import net.dorneto.inceptus.model.SceneMappingLinks;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.save.ISaveSystem;
import net.dorneto.inceptus.scripting.IGameInitScript;
import net.dorneto.inceptus.scripting.ScriptLoader;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.RateTimer;
import net.dorneto.inceptus.util.WorldTimer;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.inceptus.view.ISoundService;
import net.dorneto.inceptus.view.IViewService;

import platform.PlatformAPI;

/**
 * A GameEngine wraps together the layer stack, world and player.
 * GameEngine is the core of the game, from a logical perspective.
 */
public class GameEngine implements
        IGameControls.GameKeyListener, IGameGenerator.IObserver {

    protected LocalPlayer            player;
    protected LayerStack             layerStack;
    protected ISaveSystem            saveSystem;
    protected ISoundService          soundService;
    protected IViewService           viewService;
    
    protected GameConfig             config;
    
    /**
     * Run at the end of shutdown; when it is null, shutdown runs nothing extra.
     */
    protected Runnable               exitListener = null;
    
    protected IGameControls          controls;
    
    /**
     * Picks what initStackInner2 pushes: "credits", "keyboardConfigure" or "newgame"; any other
     * value, including null, gives the title and pre-title layers. restart clears it.
     */
    protected String                 initLayer;
    
    /**
     * Concurrent so that threads other than the ticking one can add to it; runQueuedTasks drains
     * it near the start of each focused tick.
     */
    protected Queue<Runnable>        taskQueue = new ConcurrentLinkedQueue<Runnable>();
    
    /**
     * Incremented on every tick, focused or not; isWorldTick reads it modulo 4.
     */
    protected int tickNum = 0;
    protected RateTimer tickRate = new RateTimer();
    
    /**
     * While false, tick only updates the platform and play timer, and drawStack and key events do
     * nothing.
     */
    protected boolean                hasFocus = true;
    
    protected WorldTimer playTimer;
    
    public WorldTimer  getPlayTimer()   {
        return playTimer;
    }

    /**
     * The player is created before the engine registers as a key listener, and both volumes are
     * read from the FrontendConfig sliders.
     */
    public GameEngine(IGameControls controls, ISaveSystem saveSystem,
                      ISoundService soundService, GameConfig config) {
        layerStack = new LayerStack();
        this.saveSystem = saveSystem;
        this.config = config;
        this.soundService = soundService;
        this.controls = controls;

        setPlayer(new LocalPlayer(this, controls));
        controls.addKeyListener(this);
        
        soundService.enableSound(true);
        soundService.enableMusic(true);
        soundService.setSoundVolume(FrontendConfig.getConfig().
                get(FrontendConfig.SliderOption.SOUND_VOLUME));
        soundService.setMusicVolume(FrontendConfig.getConfig().
                get(FrontendConfig.SliderOption.MUSIC_VOLUME));
        
        // The timer period is the frame time in whole milliseconds; at 60 FPS, 1000/60 = 16.67
        // truncates to 16.
        playTimer = new WorldTimer((int)(1000.0/getDesiredFrameRate()));
    }

    /**
     * If there is no world or it cannot save, this returns at once and after is never run.
     * Otherwise the world is marked as saving, a SavingLayer is shown, and the save runs on its
     * own thread.
     */
    public void save(final Runnable after) {
        IWorld world = getWorld();
        if (world == null || !world.canSave())  return;
        world.setSaving(true);
        final SavingLayer saving = new SavingLayer(this);
        pushLayer(saving);
        Thread worldSave = new Thread("Save thread") {
            public void run() {
                // The SavingLayer's listener receives the save's progress.
                world.save(saving.getListener());
                // The cleanup is queued rather than run here, so the SavingLayer is popped and
                // after runs from within tick, not on the save thread.
                taskQueue.add(new Runnable() {
                    public void run() {
                        world.setSaving(false);
                        popLayer(saving);
                        if (after != null)
                            after.run();
                    }});
            }
        };
        worldSave.start();
    }
    
    public IViewService getViewService() {
        return viewService;
    }

    public void setViewService(IViewService viewService) {
        this.viewService = viewService;
    }

    /**
     * The config's TPS value wins when set; null falls back to the launch config.
     */
    public double getDesiredTickRate()   {
        if (config.optTargetTPS() == null)
            return LaunchConfig.targetTPS();
        else
            return config.optTargetTPS();
    }
    
    public double getDesiredFrameRate() {
        return LaunchConfig.targetFPS();
    }
    
    public IGameControls     getControls()     { return controls; }
    
    public ISoundService getSoundService() {
        return soundService;
    }
    
    public void setPlayer(LocalPlayer player) {
        this.player = player;
    }
    
    public void resetPlayer() {
        setPlayer(new LocalPlayer(this, controls));
    }
    
    public double getTickRate() {
        return tickRate.getRate();
    }
    
    /**
     * Polls until the queue is empty, so tasks added during the drain, by another thread or by a
     * task, also run in this call.
     */
    private void runQueuedTasks() {
        Runnable task;
        while ((task = taskQueue.poll()) != null)
            task.run();
    }
    
    public void queueTask(Runnable task) {
        taskQueue.add(task);
    }
    
    /**
     * Below a desired rate of 50, every fourth tick (tickNum % 4 == 3) skips control and view
     * updates, so at 60 frames a second 45 TPS gives 45 world ticks. At 50 or more, every tick is a
     * world tick.
     */
    public boolean isWorldTick() {
        // tickNum is incremented before this is read, so at low rates ticks 3, 7, 11 and so on are
        // the non-world ticks.
        return !(getDesiredTickRate() < 50.0) || tickNum%4 != 3;
    }
    
    public void tick() {
        ++tickNum;
        
        // The platform update and play timer still advance while unfocused; everything after the
        // focus check is skipped.
        PlatformAPI.update();
        
        playTimer.tick();
        
        if (!hasFocus)
            return;
                
        tickRate.tick();
        runQueuedTasks();
        
        // The loops work on a copy, so layers pushed or popped during this tick do not disturb
        // them.
        LinkedList<IGameLayer> stackCopy = layerStack.takeCopy();
        
        if (isWorldTick())
            updateControls();
        
        if (!stackCopy.isEmpty()) {
            // Every layer gets a stealth tick, including those behind a non-overlay layer that
            // will get no full tick.
            for (IGameLayer logic : stackCopy) {
                logic.stealthTick();
            }
            
            // Full ticks go from the front of the copy through overlays and stop after the first
            // non-overlay layer, so the layers behind it are paused.
            while (!stackCopy.isEmpty()) {
                IGameLayer logic = stackCopy.pop();
                logic.tick();
                if (!logic.isOverlay())
                    break;
            }
            if (viewService != null && isWorldTick())
                viewService.tick();
        }
        else {
            // An empty stack ends the game: sound, controls and the save system are shut down, and
            // the exit listener runs.
            shutdown();
        }
    }

    /**
     * The multiplayer flag follows the current world's player data before controls tick; with no
     * world or no player data the setting is left as it was.
     */
    private void updateControls() {
        if (getWorld() != null && getWorld().hasPlayerData())
            getControls().setMultiplayerEnabled(
                    getWorld().getPlayerData().isMultiplayerUnlocked());
        getControls().tick();
    }
    
    /**
     * The initial layers are pushed first, and then each asset package that names a game init
     * script has it created through ScriptLoader and given this engine. Packages without a script
     * are skipped.
     */
    public void start() {
        initStack();
        
        // run init scripts
        ScriptLoader loader = Assets.getInstance().getLoader(ScriptLoader.class);
        for (AssetPackage ap : Assets.getInstance().getPackages()) {
            if (ap.metadata().gameInitScript() != null) {
                IGameInitScript init = (IGameInitScript)loader.newInstance(
                        ap.metadata().gameInitScript());
                init.init(this);
            }
        }
    }
    
    /**
     * These pushes go straight onto layerStack, so unlike pushLayer they do not call setEngine or
     * onAdded. The warning option is cleared before its layer is shown, so later checks see it as
     * off. Each following step is pushed from the previous layer's onRemoved.
     */
    protected void initStack() {
        if (FrontendConfig.getConfig().
                get(FrontendConfig.BoolOption.SAFETY_WARNING)) {
            FrontendConfig.getConfig().
                set(FrontendConfig.BoolOption.SAFETY_WARNING, false);
            layerStack.push(new SafetyLayer(this) {
                public void onRemoved() {
                    super.onRemoved();
                    initStackInner();
                }
            });
        }
        else {
            initStackInner();
        }
    }
    
    public void setInitLayer(String layer) {
        this.initLayer = layer;
    }
    
    /**
     * The mode select layer's onRemoved pushes the layers chosen by initLayer.
     */
    private void initStackInner() {
        layerStack.push(new ModeSelectLayer(this) {
            public void onRemoved() {
                super.onRemoved();
                initStackInner2();
            }
        });
    }

    private void initStackInner2() {
        if ("credits".equals(initLayer))
            layerStack.push(new CreditsLayer(this));
        else if ("keyboardConfigure".equals(initLayer))
            layerStack.push(new KeyboardConfigureLayer(this));
        else if ("newgame".equals(initLayer)) {
            ISaveSystem sys = getSaveSystem();
            // Uses the file set in config, otherwise a fresh name from the save system, kept in
            // the config for a retry.
            if (getConfig().getFile() == null)
                getConfig().setFile(sys.newUnusedName());
            // The title sits under the world, as when a game starts from its menu, for Quit.
            layerStack.push(new TitleLayer(this));
            // The world layer gets a save file created under the chosen name, together with the
            // configured permadeath flag.
            layerStack.push(new LocalWorldLayer(this, sys.createFile(getConfig().getFile()),
                                                getConfig().isPermadeath()));
        }
        else {
            layerStack.push(new TitleLayer(this));
            layerStack.push(new PreTitleLayer(this));
        }
    }
    
    public LocalPlayer getPlayer() {
        return player;
    }
    
    /**
     * Scans the whole stack, and a later match replaces an earlier one, so the last layer with a
     * world in iteration order wins; null when none has one.
     */
    public IWorld getWorld() {
        IWorld world = null;
        for (IGameLayer logic : layerStack) {
            if (logic != null && logic.hasWorld()) {
                world = logic.getWorld();
            }
        }
        return world;
    }
    
    /**
     * Returns the first TitleLayer in iteration order, or null.
     */
    public TitleLayer getTitleLayer() {
        for (IGameLayer item : layerStack) {
            if (item instanceof TitleLayer) {
                return (TitleLayer) item;
            }
        }
        return null;
    }
    
    public WorldLayer getWorldLayer() {
        for (IGameLayer item : layerStack) {
            if (item instanceof WorldLayer) {
                return (WorldLayer) item;
            }
        }
        return null;
    }

    /**
     * Does nothing without a title layer. Otherwise it pops whatever is on top, each with
     * onRemoved, until the title is the top layer, and then resets the title.
     */
    public void exitToTitle() {
        TitleLayer title = getTitleLayer();
        if (title == null)
            return;
        IGameLayer next = getTopLayer();
        while (next != null && next != title) {
            popLayer(next);
            next = getTopLayer();
        }
        if (title != null)
            title.reset();
    }
    
    /**
     * The engine is set before the push, and onAdded runs after it, so the layer is already in the
     * stack when its hook runs.
     */
    public void pushLayer(IGameLayer item) {
        item.setEngine(this);
        layerStack.push(item);
        item.onAdded();
    }
    
    public int layerCount() {
        return layerStack.size();
    }
    
    public List<IGameLayer> getLayers() {
        return layerStack.takeCopy();
    }
    
    /**
     * Music is stopped before the sound service shuts down, and the exit listener runs last.
     */
    public void shutdown() {
        soundService.stopMusic();
        soundService.shutdown();
        controls.shutdown();
        saveSystem.shutDown();
        if (exitListener != null)
            exitListener.run();
    }
    
    public void restart() {
        restart(false);
    }
    
    /**
     * onRemoved hooks run while the stack is being cleared, and any layers they push are popped
     * too, since the loop runs until the stack is empty. The init layer counts for the first
     * start only, so a restart reaches the title.
     */
    public void restart(boolean skipDisclaimer) {
        initLayer = null;
        while (!layerStack.empty()) {
            layerStack.pop().onRemoved();
        }
        // With initLayer now null, skipDisclaimer goes straight to the title and pre-title layers
        // and bypasses mode select; otherwise mode select comes first.
        if (skipDisclaimer)
            initStackInner2();
        else
            initStackInner();
    }
    
    public IGameLayer getTopLayer() {
        return layerStack.peek();
    }
    
    /**
     * Removes the top layer and runs its onRemoved, which for the init layers pushes the next
     * step.
     */
    public IGameLayer popLayer() {
        IGameLayer layer = layerStack.pop();
        layer.onRemoved();
        return layer;
    }
    
    /**
     * Removes the given layer wherever it sits in the stack, not only from the top.
     */
    public IGameLayer popLayer(IGameLayer layer) {
        layerStack.remove(layer);
        layer.onRemoved();
        return layer;
    }
    
    /**
     * Loops on the count rather than on a snapshot, so layers pushed by onRemoved hooks during the
     * loop are popped as well.
     */
    public void popAll() {
        while (layerCount() != 0)
            popLayer();
    }
    
    @SuppressWarnings("unchecked")
    protected ILayerView<?> viewFor(IGameLayer logic, ILayerViewFactory factory) {
        ILayerView<?> cachedView = null;
        if (logic instanceof GameLayer) {
            cachedView = ((GameLayer)logic).getViewCache();
        }
        ILayerView<?> view = logic.getView(factory, cachedView);
        if (view == null) {
            return null;
        }
        if (logic instanceof GameLayer) {
            GameLayer temp = (GameLayer)logic;
            temp.setViewCache(view);
        }
        return view;
    }
    
    @SuppressWarnings("unchecked")
    public void drawStack(ILayerViewFactory factory) {
        // Nothing is drawn and the music is left unchanged while unfocused.
        if (!hasFocus)
            return;
        
        List<Pair<IGameLayer,ILayerView<?>>> views =
                new ArrayList<Pair<IGameLayer,ILayerView<?>>>(layerStack.size());
        String soundtrack = null;
        // Views and the track are collected while holding the lock on layerStack; drawing and
        // music changes happen after the lock is released.
        synchronized (layerStack) {
            for (IGameLayer logic : layerStack) {
                ILayerView<?> view = viewFor(logic, factory);
                if (view == null)
                    continue;
                // An opaque view drops everything collected before it: with iteration order A, B
                // (opaque), C, only B and C are drawn.
                if (view.isOpaque())
                    views.clear();
                views.add(new Pair<IGameLayer,ILayerView<?>>(logic, view));
                String trk = logic.getMusic();
                // A later non-null track replaces an earlier one. Because soundtrack is not reset
                // when views are cleared, layers hidden by an opaque view can still set the music.
                soundtrack = trk != null ? trk : soundtrack;
            }
        }
        for (Pair<IGameLayer,ILayerView<?>> pair : views)
            pair.second.draw();
        // When no layer names a track, the music is stopped.
        if (soundtrack == null) {
            getSoundService().stopMusic();
        }
        else {
            getSoundService().playMusic(soundtrack);
        }
    }
    
    /**
     * The answer comes from the first layer in the copy that is neither null nor a TextBoxLayer;
     * an empty stack or one holding only text boxes gives false.
     */
    public boolean includeNowInTimelapse() {
        for (IGameLayer layer : layerStack.takeCopy()) {
            if (layer == null || layer instanceof TextBoxLayer)
                continue;
            return layer.includeInTimelapse();
        }
        return false;
    }
    
    /**
     * When the user clicks off the play window, we suspend the game and
     * clear control state so that the player doesn't have to force these to
     * release afterwards.
     */
    public void focusLost() {
        System.out.println("Lost focus");
        hasFocus = false;
        controls.clearState();
    }
    
    /**
     * When the user clicks into the play window after having clicked out
     * earlier, we resume the play state.  However, we first clear control
     * state, since the player could have pressed controls between the window
     * focuses.
     */
    public void focusGained() {
        System.out.println("Gained focus");
        controls.clearState();
        hasFocus = true;
    }
    
    public boolean hasFocus() {
        return hasFocus;
    }

    /**
     * The key passes from the front of a copy through overlays to the first non-overlay layer. The
     * first layer that handles it ends the walk and marks the key change as handled on the
     * player's controls.
     */
    @Override
    public boolean onKeyDown(Key key, int keyCode) {
        if (!hasFocus)
            return false;
        LinkedList<IGameLayer> stackCopy = layerStack.takeCopy();
        while (!stackCopy.isEmpty()) {
            IGameLayer logic = stackCopy.pop();
            if (logic.onKeyDown(key, keyCode)) {
                player.getControls().keyChangeHandled(key);
                return true;
            }
            if (!logic.isOverlay())
                break;
        }
        return false;
    }

    /**
     * Handles releases the same way as onKeyDown.
     */
    @Override
    public boolean onKeyUp(Key key, int keyCode) {
        if (!hasFocus)
            return false;
        LinkedList<IGameLayer> stackCopy = layerStack.takeCopy();
        while (!stackCopy.isEmpty()) {
            IGameLayer logic = stackCopy.pop();
            if (logic.onKeyUp(key, keyCode)) {
                player.getControls().keyChangeHandled(key);
                return true;
            }
            if (!logic.isOverlay())
                break;
        }
        return false;
    }
    
    /**
     * Every reached layer gets the code whatever it does with it, focus is not checked, and the
     * result is always false.
     */
    @Override
    public boolean onCheatCode(IGameControls.CheatCode code) {
        LinkedList<IGameLayer> stackCopy = layerStack.takeCopy();
        while (!stackCopy.isEmpty()) {
            IGameLayer logic = stackCopy.pop();
            logic.onCheatCode(code);
            if (!logic.isOverlay())
                break;
        }
        return false;
    }
    
    /**
     * Cheats follow dev mode alone.
     */
    public boolean isCheatsEnabled() {
        return LaunchConfig.devMode();
    }
    
    public ISaveSystem getSaveSystem() {
        return saveSystem;
    }
    
    public GameConfig getConfig() {
        return config;
    }
    
    public void setConfig(GameConfig config) {
        this.config = config;
    }
    
    @Override
    public synchronized void notifyGeneration(final PartGenerator<?> generator) {
        if (generator instanceof TMXMapGenerator) {
            // Don't care about these
            return;
        }
        final IGameLayer topLayer = popLayer();
        if (!(topLayer instanceof CinematicLayer))
            pushLayer(topLayer);
        pushLayer(new GeneratorLayer(this, generator));
        if (topLayer instanceof CinematicLayer)
            pushLayer(topLayer);
    }

    @Override
    public synchronized void notifyGenerationComplete(
            final PartGenerator<?> generator) {
        // Matches the generator by identity; if several layers match, the last in iteration order
        // is used.
        GeneratorLayer genLayer = null;
        for (IGameLayer layer : layerStack)
            if (layer instanceof GeneratorLayer) {
                GeneratorLayer gl = (GeneratorLayer)layer;
                if (gl.getBaseGenerator() == generator)
                    genLayer = (GeneratorLayer)layer;
            }
        if (genLayer == null || (genLayer.getBaseGenerator() != generator))
            return;
        final GeneratorLayer gl = genLayer;
        // The pop is deferred to the next tick through the queue.
        taskQueue.add(new Runnable() {
            public void run() {
                popLayer(gl);
            }});
    }

    @Override
    public void notifyMappingData(final HashMap<String, SceneMappingLinks> mappingData) {
        final boolean giveMaps = LaunchConfig.cheats().getBoolean("giveMaps", false);
        taskQueue.add(new Runnable() {
            public void run() {
                IWorld world = getWorld();
                if (world == null)  return;
                PlayerData pd = world.getPlayerData();
                if (mappingData == null)
                    return;
                for (String id : mappingData.keySet()) {
                    SceneMappingLinks links = mappingData.get(id);
                    // Freebie links are always added; with giveMaps every link is added.
                    if (links.isFreebie() || giveMaps) {
                        pd.addMappingData(id, links);
                    }
                    // With giveMaps, each id also gives one DUNGEON_MAP item in its parent map's
                    // inventory, so two ids under one map give two items.
                    if (giveMaps) {
                        String mapId = IdUtils.parentMapId(id);
                        pd.getInventory().withMap(mapId, new Inventory.IInventoryOperation() {
                            public void run(Inventory inv) {
                                inv.give(ItemRegistry.generate("DUNGEON_MAP"));
                            }});
                    }
                }
            }});
    }
    
    public Runnable getExitListener() {
        return exitListener;
    }

    public void setExitListener(Runnable exitListener) {
        this.exitListener = exitListener;
    }
}
