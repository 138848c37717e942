/*
 * Base for engine layers, giving defaults for the IGameLayer hooks: no HUD, no world, no music and
 * no handled keys, which subclasses override. Its clock starts on the first tick rather than at
 * construction, so getTimeElapsed reads 0 until then. Layers are chained with followedBy, and when
 * one is removed onRemoved pushes its follower, which carries the rest of the chain. It also plays
 * menu sound effects and gives null-tolerant access to player data and inventory.
 */
package net.dorneto.inceptus.logic.layer;

import java.util.Date;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;

public abstract class GameLayer implements IGameLayer {

	protected ILayerView<?> viewCache;
	protected GameEngine engine;
	protected GameLayer follower;
	protected long timeStart;
	protected boolean didPauseTimer = false;
	
	protected String font = null;
	
	public GameLayer(GameEngine engine) {
		this.engine = engine;
	}
	
    @Override
    public boolean shouldShowHud() { return false; }
	@Override
	public boolean forceShowBindings() { return false; }

	public void setFont(String f) { font = f; }
	@Override
	public String getFont()       { return font; }

	public double getTimeElapsed() {
		// A timeStart of 0 marks a layer that has not ticked yet.
		if (timeStart == 0)
			return 0.0;
		else
			return (new Date().getTime() - timeStart) / 1000.;
	}
	
	/**
	 * Appends at the end of the chain by recursion: a.followedBy(b).followedBy(c) gives a then b
	 * then c, returning a each time, and c is pushed only once b is removed.
	 */
	public GameLayer followedBy(GameLayer next) {
		if (follower != null) follower.followedBy(next);
		else
			follower = next;
		return this;
	}
	
	@Override
	public void onAdded() { }
	@Override
	public void onRemoved() {
		// Subclasses that override onRemoved must call super, or the follower chain stops here.
		if (follower != null) {
			engine.pushLayer(follower);
		}
	}
	
	@Override
	public void tick() {
		if (timeStart == 0)
			timeStart = new Date().getTime();
	}
	
	@Override
	public void stealthTick() { }
	
	@Override 
	public boolean isOverlay() { return false; }
	@Override
	public boolean handlesUnfocus() { return !isOverlay(); }
	
	@Override
	public GameEngine getEngine() { return engine; }
	@Override
	public void setEngine(GameEngine engine) { this.engine = engine; }

	@Override
	public boolean hasWorld() {
		return getWorld() != null;
	}

	@Override
	public IWorld getWorld() { return null; }

	public ILayerView<?> getViewCache() {
		return viewCache;
	}

	public void setViewCache(ILayerView<?> viewCache) {
		this.viewCache = viewCache;
	}

    @Override
    public boolean onKeyDown(Key key, int modifier) {
        // The modifier is dropped, so subclasses only override the single-argument form.
        return onKeyDown(key);
    }

	public boolean onKeyDown(Key k) {
		return false;
	}

	@Override
    public boolean onKeyUp(Key key, int modifier) {
        return onKeyUp(key);
    }

	public boolean onKeyUp(Key k) {
		return false;
	}

	public void sfxPause() {
		engine.getPlayer().
			playSound(SoundConfigRegistry.usageKey("/menus/pause"));
	}
	
	public void sfxUnpause() {
		engine.getPlayer().
			playSound(SoundConfigRegistry.usageKey("/menus/unpause"));
	}
	
	public void sfxChange() {
		engine.getPlayer().
			playSound(SoundConfigRegistry.usageKey("/menus/change"));
	}
	
	public void sfxConfirm() {
		engine.getPlayer().
			playSound(SoundConfigRegistry.usageKey("/menus/confirm"));
	}
	
	@Override
	public String getMusic() { return null; }

	@Override
	public boolean includeInTimelapse() { return false; }

	@Override
	public boolean onCheatCode(IGameControls.CheatCode code) {
		return false;
	}
    
    public LocalPlayer getPlayer() { return engine.getPlayer(); }
    public PlayerData getPlayerData() {
        // With no world loaded both this and getInventory return null, so callers must check.
        if (engine.getWorld() == null)
            return null;
        else
            return engine.getWorld().getPlayerData();
    }
    public Inventory getInventory() {
        if (getPlayerData() == null)
            return null;
        else
            return getPlayerData().getInventory();
    }
    
}
