/*
 * Drives the player's view of a world as one layer in the engine's layer stack. Each tick it waits
 * until a world, its attached player and a usable current scene all exist, then runs the asset
 * packages' world-init scripts once and advances the world. Stealth ticks attach the engine's
 * player and ease the camera offset toward a target derived from settings and the player's
 * position. Input opens the inventory or map, or runs cheat actions, and the layer also picks the
 * music.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import net.dorneto.assets.AssetPackage;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.LocalWorld;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.generator.overworld.importantobjs.DevsHouseImpObj;
import net.dorneto.inceptus.generator.util.BigRockAutotiler;
import net.dorneto.inceptus.generator.util.BushesToTreeAutotiler;
import net.dorneto.inceptus.generator.util.VerticalFenceAutotiler;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.screeneffect.TileGapsEffect;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.IWorldInitScript;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.scripting.ScriptLoader;
import net.dorneto.inceptus.util.FakeProgress;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

/**
 * Subclasses supply the world through setWorld; until it is set, tick keeps pushing the loading
 * screen.
 */
public abstract class WorldLayer extends GameLayer {

    protected IWorld world;
    /**
     * Set only once init has found a usable scene, so init is retried on every loaded tick until
     * it succeeds.
     */
    protected boolean inited;
    /**
     * Created lazily and then reused, so the same inventory layer is pushed on every pause.
     */
    private InventoryLayer inventoryLayer;

    public WorldLayer(GameEngine engine) {
        super(engine);
    }

    @Override
    public void onRemoved() {
        super.onRemoved();

        // Runs after the superclass cleanup, so the engine's player is reset only once this layer
        // has left the stack.
        engine.resetPlayer();
    }

    public void setWorld(IWorld world) {
        this.world = world;
    }

    @Override
    public boolean shouldShowHud() {
        // A missing scene counts as hidden, as does a frozen world or player.
        return getScene() != null && !getScene().isWorldFrozen() && !getScene().isPlayerFrozen();
    }

    public boolean isLoaded() {
        // Loading and saving both count as not loaded, even when a player and player data exist.
        if (world == null
                || world.getPlayer() == null
                || world.isLoading() || world.isSaving()
                || world.getPlayerData() == null)
            return false;

        Scene s = world.getScene(world.getPlayerData().getCurrentScene());
        // A scene with a redirect is not treated as playable yet, so init and ticking wait until
        // the redirect is gone.
        return s != null && s.getRedirect() == null;
    }

    @Override
    public boolean includeInTimelapse() {
        return true;
    }

    @Override
    public IWorld getWorld() {
        // The world stays hidden from callers until stealthTick has attached a player to it.
        if (world == null) return null;
        if (world.getPlayer() == null) return null;
        return world;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> prev) {
        return factory.makeWorldLayerView(prev, this);
    }

    private boolean isFrozen() {
        return getScene().isWorldFrozen() || getScene().isPlayerFrozen();
    }

    public InventoryLayer getInventoryLayer() {
        if (inventoryLayer == null) {
            inventoryLayer = new InventoryLayer(engine);
        }
        return inventoryLayer;
    }

    @Override
    public boolean onKeyDown(Key key, int flags) {
        // The superclass gets the key first; the bindings below apply only when it does not
        // consume it.
        if (super.onKeyDown(key, flags)) {
            return true;
        }

        // Every binding is ignored while a world is absent or the scene freezes the world or
        // player.
        if (hasWorld() && !isFrozen()) {
            if (key.isPause() && !arePlayersDying()) {
                sfxPause();
                // Because the inventory layer is cached, shown() is called on each push to refresh
                // the reused instance.
                InventoryLayer l = getInventoryLayer();
                engine.pushLayer(l);
                l.shown();
                return true;
            } else if (key == Key.MAP && !arePlayersDying()) {
                sfxPause();
                engine.pushLayer(new MapLayer(engine));
                return true;
            } else if (key == Key.DEBUG && engine.isCheatsEnabled()) {
                IWorld w = getWorld();
                assert w != null;
                Scene scene = w.getScene(w.getPlayerData().getCurrentScene());
                if (scene != null) {
                    // The three autotilers run in a fixed order on the current scene.
                    BushesToTreeAutotiler.tile(scene);
                    BigRockAutotiler.tile(scene, false);
                    VerticalFenceAutotiler.tile(scene);
                }
                return true;
            } else if (getEngine().getPlayer().getControls().isControlDown(Key.STRAFE) && key == Key.CHEAT && engine.isCheatsEnabled()) {
                Scene scene = getScene();
                if (scene != null) {
                    scene.setScreenEffect(new TileGapsEffect(scene, 1000L, 2000L, 500L, 2.0, 0.6));
                    return true;
                }
            } else if (key == Key.CHEAT && engine.isCheatsEnabled()) {
                Scene scene = getScene();
                if (scene != null) {
                    new ScriptHook(scene, "scripts.TestScript").startScript(getWorld(), scene, null);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();

        // init runs before the first world.tick, so the world-init scripts see the scene before
        // any world update.
        if (isLoaded()) {
            if (!inited) {
                init();
            }
            if (getEngine().isWorldTick()) {
                world.tick();
            }
        } else if (world == null) {
            notLoaded();
        }
    }

    protected void init() {
        PlayerData pd = world.getPlayerData();
        if (pd == null) return;
        Scene scene = world.getScene(pd.getCurrentScene());
        // Returning early leaves inited false, so the next loaded tick tries again.
        if (scene == null || scene.getRedirect() != null) return;
        ScriptLoader loader = Assets.getInstance().getLoader(ScriptLoader.class);
        for (AssetPackage pkg : Assets.getInstance().getPackages()) {
            // Every asset package that names a world-init script gets a new instance of it, cast
            // to IWorldInitScript, run against the current scene.
            if (pkg.metadata().worldInitScript() != null) {
                ((IWorldInitScript) loader.newInstance(pkg.metadata().worldInitScript())).init(engine, world, scene);
            }
        }
        inited = true;
    }

    /**
     * Gives an offset that pushes the camera away from an edge within 3 units of it, with mirrored
     * values past the midpoint. For l = 20: x = 0 gives 1, x = 1.5 gives 0.5, x >= 3 gives 0, and
     * x = 19 gives -fancyCam(1, 20) = -2/3.
     */
    protected double fancyCam(double x, double l) {
        if (x > l / 2) {
            return -fancyCam(l - x, l);
        } else if (x < 3) {
            return (3. - x) / 3;
        } else {
            return 0;
        }
    }

    protected void updateCamera() {
        if (!isLoaded()) {
            getEngine().getPlayer().setCameraOffset(null);
            return;
        }

        // The camera moves only while this layer is on top or a non-fading scene tween covers it;
        // otherwise the offset is left unchanged.
        IGameLayer tl = getEngine().getTopLayer();
        if (tl == this
                || tl instanceof SceneTweenLayer && !(((SceneTweenLayer) tl).isFadeTransition())) {

            if (getPlayerMob() != null) {
                FrontendConfig config = FrontendConfig.getConfig();

                double speed = config.get(FrontendConfig.SliderOption.CAMERA_MOVE_SPEED) * 0.4;

                double w = getScene().getWidth();
                double h = getScene().getHeight();

                final Vec2D curr = getEngine().getPlayer().getCameraOffset();
                Vec2D target;
                // The target is zero when the camera-move option is off or the scene is frozen, so
                // the camera eases back to centre.
                if (!isFrozen() && config.get(FrontendConfig.BoolOption.CAMERA_MOVE)) {
                    Vec2D v;
                    if (config.get(FrontendConfig.BoolOption.CAMERA_MOVE_ON_LOOK)) {
                        v = getPlayerMob().getDirectionFacing().toVec2D().multiply(-1);
                    } else if (config.get(FrontendConfig.BoolOption.CAMERA_MOVE_SMART)) {
                        v = new Vec2D(fancyCam(getPlayerMob().getPosition().x, w),
                                fancyCam(getPlayerMob().getPosition().y, h));
                        // Smart mode: when the player faces vertically, the vertical part comes
                        // from the facing direction instead of the edge offset.
                        if (getPlayerMob().getDirectionFacing().x == 0) {
                            v = new Vec2D(v.x, getPlayerMob().getDirectionFacing().toVec2D().multiply(-1).y);
                        }
                    } else {
                        v = new Vec2D(fancyCam(getPlayerMob().getPosition().x, w),
                                fancyCam(getPlayerMob().getPosition().y, h));
                    }
                    target = v.multiply(2 * config.get(FrontendConfig.SliderOption.CAMERA_MOVE_AMOUNT));

                    // Smart mode while facing horizontally holds the current vertical offset and
                    // moves only horizontally.
                    if (config.get(FrontendConfig.BoolOption.CAMERA_MOVE_SMART) && curr != null
                            && getPlayerMob().getDirectionFacing().x != 0) {
                        target = new Vec2D(target.x, curr.y);
                    }
                } else {
                    target = new Vec2D(0, 0);
                }

                Vec2D newOffset;
                if (curr == null) {
                    newOffset = target;
                } else {
                    // Each call closes the gap to the target by a fixed fraction. With speed 0.4,
                    // curr 0 and target 2, the offset becomes 0.8, then 1.28, and so on.
                    newOffset = curr.add(target.subtract(curr).multiply(speed));
                }

                getEngine().getPlayer().setCameraOffset(newOffset);
            }
        }
    }

    @Override
    public PlayerData getPlayerData() {
        IWorld w = getWorld();
        if (w == null) return null;
        return w.getPlayerData();
    }

    protected Scene getScene() {
        IWorld w = getWorld();
        if (w == null) {
            return null;
        } else {
            // This assumes getPlayerData is non-null whenever getWorld returns a world.
            return w.getScene(getPlayerData().getCurrentScene());
        }
    }

    protected PlayerMob getPlayerMob() {
        if (getScene() == null) return null;
        return getScene().getPlayerMob();
    }

    /**
     * Returns true only when every player mob has state 4 or -1; one mob in any other state gives
     * false. An empty list also gives true, which blocks pause and map.
     */
    protected boolean arePlayersDying() {
        for (PlayerMob mob: getScene().getPlayerMobs()) {
            if (mob.getState() != 4) {
                if (mob.getState() != -1) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String getMusic() {
        // "silence" covers the not-loaded case; null is returned when a scene exists but nothing
        // matches.
        if (getWorld() == null) {
            return "silence";
        }

        Scene s = getScene();
        if (s != null) {
            // Music for special mobs?
            for (Mob m: s.getMobs()) {
                String musName = m.getMusic();
                if (musName != null) {
                    // Evil mobs don't always have an effect on the world music
                    if (m.hasMoved() || m.getAlignment() != Mob.Alignment.EVIL) {
                        return musName;
                    }
                }
            }

            // Glitchy music?
            if (!s.isOverridingGlitchMusic()) {
                for (PlayerMob m: s.getPlayerMobs()) {
                    // Any single glitchy player mob switches the music to "glitch" unless the
                    // scene overrides it.
                    if (m.getGlitchiness() > 0) {
                        return "glitch";
                    }
                }
            }

            // Default scene music
            if (s.getMusic() != null) {
                return s.getMusic();
            }

        }

        return null;
    }

    @Override
    public void stealthTick() {
        super.stealthTick();

        // The camera updates on stealth ticks even when world ticks are skipped.
        if (isLoaded()) {
            world.stealthTick();
            updateCamera();
        } else if (world != null && world.getPlayer() == null) {
            // Attaching the player is what lets getWorld return the world and lets isLoaded
            // eventually become true.
            world.setPlayer(engine.getPlayer());
        }
    }

    protected void notLoaded() {
        engine.pushLayer(new ProgressLayer(getEngine(), "Loading", new ProgressLayer.IProgressProvider() {
            @Override
            public boolean isComplete() {
                // The loading screen finishes when the same check tick uses reports loaded.
                return isLoaded();
            }

            FakeProgress fake = new FakeProgress();

            @Override
            public double getProgress() {
                if (world == null) {
                    return 0;
                }
                if (world.getPlayer() == null) {
                    return 0;
                }
                PlayerData pd = world.getPlayerData();
                if (pd == null) {
                    return 0;
                }
                String mapId = pd.getCurrentMapId();
                if (world instanceof LocalWorld) {
                    // Real map-load progress fills only the first half of the bar.
                    double p = ((LocalWorld) world).getMapLoadProgress(mapId);
                    if (p < 1.0) {
                        fake.progress(p * 0.5);
                    } else {
                        // After the map finishes loading, the product of two randoms falls in [0,
                        // 1), giving a value in [0.5, 1) while the rest of loading runs.
                        fake.progress((Math.random() * Math.random()) * 0.5 + 0.5);
                    }
                    return fake.getProgress();
                } else {
                    // Non-local worlds report no progress, so the bar relies on isComplete alone.
                    return 0;
                }
            }
        }));
    }

    @Override
    public boolean onCheatCode(IGameControls.CheatCode code) {
        switch (code) {
            case KONAMI:
                System.out.println("Konami code detected");

                if (engine.getConfig().isStoryMode()) {
                    DevsHouseImpObj.konamiCodeCheat(engine, world);
                }
                break;
        }

        // Returns false for every code, including after the Konami action has run.
        return false;
    }

    @Override
    public boolean handlesUnfocus() {
        return false;
    }


}
