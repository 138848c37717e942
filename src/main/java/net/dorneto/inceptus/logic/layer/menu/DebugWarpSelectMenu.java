/*
 * A debug menu listing the warps of the current map that the player has visited and that are
 * warpable with a redirect, followed by Cancel. Choosing a warp runs the teleport script with it
 * in the player's current quest scene.
 */
package net.dorneto.inceptus.logic.layer.menu;

import java.util.Map;
import java.util.Map.Entry;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.ISceneMappingLinks.WarpInfo;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.IdUtils;

public class DebugWarpSelectMenu extends MenuLayer {
	/**
	 * Set by getWarps and read by setupWarpMenu, so getWarps has to run first.
	 */
	protected PlayerData pd;
	
	public DebugWarpSelectMenu(GameEngine ef) {
		super(ef, null);
		setSpacing(1.5);
		setPosition(Position.FULLSCREEN);
		setColors(BLACK_ON_WHITE);
		setAutoclose(true);
		Menu menu = new Menu("Debug warp menu");
		// An exception while building the list is printed, leaving the entries added so far plus
		// Cancel.
		try {
			setupWarpMenu(menu);
		} catch (Exception e) {
			e.printStackTrace();
		}

		menu.add(new MenuItem("Cancel", null));
		this.menu = menu;
	}
		
	protected void setupWarpMenu(Menu menu) {
		for (Entry<String, WarpInfo> s : getWarps().entrySet()) {
			final WarpInfo warpInfo = s.getValue();
			// The warp key is used both for the visited check and as the item label.
			if (pd.isVisited(s.getKey()) && warpInfo.warpable && warpInfo.warpRedirect != null) {
			    final String warpRedirect = s.getValue().warpRedirect;
				menu.add(new MenuItem(s.getKey(), new MenuItem.IListener() {
					public void onChoose(MenuItem item) {
						System.out.println("Warp to " + warpRedirect);
						warp(warpInfo);
					}
				}));
			}
		}
	}
	
	protected void warp(WarpInfo w) {
		engine.getPlayer();
		IWorld world = engine.getWorld();
		
		Persist persist = world.getPersist(Persist.Kind.QUEST);
		// The script runs in the scene the player is in now, looked up in the quest persist.
		String sceneKey = pd.getCurrentScene();
		Scene scene = persist.getScene(sceneKey);
		new ScriptHook(scene, "scripts.TeleportScript", w)
			.startScript(world, scene, null);
	}
	
	protected Map<String, WarpInfo> getWarps() {
		IWorld world = engine.getWorld();
		pd = world.getPlayerData();
		// Only warps of the map that is the parent of the current scene are listed.
		String mapId = IdUtils.parentMapId(pd.getCurrentScene());
		Map<String, WarpInfo> warps = pd.getUsableWarps(mapId);
		return warps;
	}
}
