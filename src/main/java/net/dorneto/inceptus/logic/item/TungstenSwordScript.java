/*
 * Runs when a sword configured with a secondary action is released, and ends that action. If the
 * action was flashing, it also spawns a lightning mob at the wearer's position and facing, plays a
 * sound, starts the primary action with use overrides and sets an achievement.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.LightningMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.json.JSON;

import platform.PlatformAPI;

public class TungstenSwordScript extends BaseEquipmentScript {
	
	@Override
	public void onRelease(GameItem item, IWorld world, Mob self, PlayerData pdata,
			IMobLogic logic) 
	{
		if (item.getConfig().has("secondaryAction")) {
			// The Action is fetched before deactivateTool runs, but flashing() is read after it.
			// The check therefore sees the action's state once deactivation has run.
			Action secondaryAction = self.getActions().get(
				item.getConfig().get("secondaryAction").getString("id"));
			((PlayerMobLogic)logic).deactivateTool(
				world, (PlayerMob) self, item, "secondaryAction");
			// An id that matches no action gives null, and the lightning is skipped.
			if (secondaryAction != null && secondaryAction.flashing()) {
				// The lightning id is the wearer's id plus a fixed suffix, so one wearer always
				// produces the same id.
				LightningMob lightning = new LightningMob(
					self.id + "-lightning", self.getPosition(), self.getDirectionFacing());
				// The scene is the wearer's parent scene, found from its id. The sound plays in
				// that scene too.
				Scene scene = world.getScene(IdUtils.parentSceneId(self.id));
				scene.addMob(lightning);
				world.playSound(SoundConfigRegistry.usageKey("/itemUse/tungstenSwordLightning"),
					scene.id);
				// The primary action starts with the overrides from useOverrides right after the
				// secondary action ends.
				JSON use = useOverrides(item);
				((PlayerMobLogic)logic).activateTool(
					world, (PlayerMob) self, item, "primaryAction", use);
				PlatformAPI.setAchievement("tungsten_alt");
			}
		}
	}
	
}
