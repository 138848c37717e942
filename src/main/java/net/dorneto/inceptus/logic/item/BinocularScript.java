/*
 * Lets the player look into the neighbouring scene in the facing direction. On a press, it finds
 * the scene link in that direction and checks that the current primary biome enables binoculars
 * (off by default). If either check fails, it plays a sound and stops. Otherwise it loads the
 * linked scene and, in the load callback, pushes two scene tween layers: one from the next scene
 * back toward the current one, and one from the current scene toward the next.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.layer.SceneTweenLayer;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;

public class BinocularScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, final IWorld world, Mob mob,
                      PlayerData data, IMobLogic mobLogic, boolean pressed) {
        if (!pressed) return;

        String currentSceneId = IdUtils.parentSceneId(mob.id);
        final Scene currentScene = world.getScene(currentSceneId);

        // A null link means there is no scene in the facing direction.
        final String nextSceneId = currentScene.getSceneLink(mob.getDirectionFacing());
        if (nextSceneId == null) {
            world.playSound("fart", currentSceneId);
            return;
        }

        if (!currentScene.getPrimaryBiome().config().getBoolean("enableBinoculars", false)) {
            world.playSound("fart", currentSceneId);
            return;
        }

        // Final copies give the load listener below fixed references to capture.
        final String _currentSceneId = currentSceneId;
        final Mob _mob = mob;
        world.loadScene(nextSceneId, new IWorld.SceneLoadListener() {
            @Override
            public void onLoad(Scene nextScene) {
                GameEngine engine = world.getPlayer().getEngine();
                // This tween shows the next scene and points back at the current one, using the
                // opposite of the facing direction.
                engine.pushLayer(new SceneTweenLayer(engine, world, nextScene,
                        _currentSceneId, _mob.getDirectionFacing().opposite()));
                engine.pushLayer(new SceneTweenLayer(engine, world, currentScene,
                        nextSceneId, _mob.getDirectionFacing()));
            }
        });
    }

}
