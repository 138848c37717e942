/*
 * Defines the world a layer exposes to the engine: player and player data, scene loading and scene
 * changes, named JSON variables, per-tick updates, and saving. GameEngine reads hasPlayerData and
 * getPlayerData to set the multiplayer flag and apply mapping data. Its save path calls canSave,
 * then setSaving(true), then save with a progress listener on a separate thread, and finally
 * setSaving(false) from a queued task.
 */
package net.dorneto.inceptus;

import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.player.SceneObserver;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.scripting.IScript;
import net.dorneto.inceptus.util.IProgressListener;
import net.dorneto.inceptus.util.WorldTimer;
import net.dorneto.json.JSON;

public interface IWorld {
    public void setPlayer(LocalPlayer player);
    
    public LocalPlayer getPlayer();
    
    public boolean hasPlayerData();
    
    public PlayerData getPlayerData();
    
    
    public interface SceneLoadListener {
        public void onLoad(Scene scene);
    }
    
    public interface MapLoadListener {
        void onLoad(String mapName);
    }
    
    public void playSound(String trk, String lyr);

    public void tick();
    
    public void stealthTick();
    
    public Persist getPersist(Persist.Kind kind);
    
    public void loadScene(String name);
    
    public void loadScene(String coords, SceneLoadListener onLoad);
    
    public void gotoScene(LocalPlayer player, String sceneName, SceneLoadListener sceneLoader);

    public void gotoScene(LocalPlayer player, String sceneName);
    
    public void subscribeObserver(SceneObserver soundService, String xyl);
    
    public void unsubscribeObserver(SceneObserver soundService, String xyl);
    
    public Scene getScene(String name);
    
    public JSON getVar(String varName);
    
    public JSON getVar(String varName, JSON defaultValue);
    
    public JSON optVar(String varName);
    
    public void setVar(String varName, JSON value);
    
    public void killMob(Mob mob);
    
    public void setSaveEnabled(boolean saveEnabled);
    
    public boolean canSave();
    
    public void save();
    
    /**
     * GameEngine calls this overload from its save thread, passing the SavingLayer's listener.
     */
    public void save(IProgressListener listener);
    
    public ISaveFile getSaveFile();
    
    public boolean isPermadeath();
    
    public WorldTimer getWorldTimer();
    
    public long  getTime();
    
    public void startScript(Scene scn, IScript<?> script);
    
    public boolean  isLoading();
    /**
     * GameEngine sets this to true before its save thread starts and back to false from the task
     * it queues when the save returns.
     */
    public boolean  isSaving();
    public void setSaving(boolean val);
    
    
    /**
     * Scene dimensions are interface constants, so every implementation shares the same 20 by 11
     * size.
     */
    public static final int SCENE_WIDTH = 20;
    public static final int SCENE_HEIGHT = 11;

    public void atEndOfTick(Runnable runnable);
}
