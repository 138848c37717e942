/*
 * Bundles engine, world and scene for script code, and reaches the player, player data and
 * inventory through the world on each call.
 */
package net.dorneto.inceptus.scripting;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;

public class ScriptContext {
    private GameEngine engine;
    private IWorld world;
    private Scene scene;

    public ScriptContext(GameEngine engine, IWorld world, Scene scene) {
        super();
        this.engine = engine;
        this.world = world;
        this.scene = scene;
    }
    public ScriptContext(IWorld world) {
        // The world is set by the delegated constructor before the engine and scene are inferred,
        // since both lookups go through it: the engine comes from the world's player and the scene
        // from the player data's current scene id.
        this(null, world, null);
        engine = inferEngine();
        scene = inferScene();
    }

    private GameEngine inferEngine() {
        return getPlayer().getEngine();
    }
    private Scene inferScene() {
        return getWorld().getScene(getPlayerData().getCurrentScene());
    }

    public GameEngine getEngine() {
        return engine;
    }
    public GameConfig getGameConfig() {
        // Needs an engine, which is null only if the three-argument constructor received null.
        return engine.getConfig();
    }
    public IWorld getWorld() {
        return world;
    }
    public Scene getScene() {
        return scene;
    }
    public LocalPlayer getPlayer() {
        return getWorld().getPlayer();
    }
    public PlayerData getPlayerData() {
        return getWorld().getPlayerData();
    }
    public Inventory getInventory() {
        return getPlayerData().getInventory();
    }
}
