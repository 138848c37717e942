/*
 * Creates or removes a monster in the tile in front of the mob. It takes the integer cell from the
 * mob's position plus its facing vector, then scans the scene for a non-player mob in that cell.
 * If none is found, it runs "createAction" and spawns a mob from the CaneOfKantou value at the
 * item's argument index, centred in the cell. If one is found, it runs "deleteAction"; this method
 * removes nothing itself.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.PlayerMobLogic;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.CaneOfKantou;
import net.dorneto.inceptus.util.IMobFactory;
import net.dorneto.inceptus.util.IdUtils;

public class CaneKantouScript extends BaseEquipmentScript {

    @Override
    public void onUse(GameItem item, IWorld world, Mob mob,
                      PlayerData data, IMobLogic mobLogic, boolean pressed) {
        if (pressed) {
            // create or destroy monster in the tile the mob is facing
            useCaneOfKantou(item, world, mob, data, mobLogic);
        }
    }

    protected Mob caneOfKantouCreateMob(int argument, Scene scene, PlayerData playerData) {
        // The item argument indexes the CaneOfKantou value list, and the entry is cast to
        // IMobFactory before create is called.
        return ((IMobFactory) CaneOfKantou.getInstance().getValues().get(argument)).create(scene, true);
    }

    protected void useCaneOfKantou(GameItem item, final IWorld world, final Mob mob,
                                   final PlayerData data, IMobLogic mobLogic) {
        // The casts truncate, e.g. a mob at (3.7, 2.2) with facing vector (1, 0) targets cell x 4,
        // y 2.
        int x = (int) (mob.getX() + mob.getDirectionFacing().toVec2D().x);
        int y = (int) (mob.getY() + mob.getDirectionFacing().toVec2D().y);
        Scene currentScene = world.getScene(IdUtils.parentSceneId(mob.id));
        assert currentScene != null;

        Mob found = null;
        // The loop does not break, so if several mobs share the cell, the last one in scene order
        // is kept; player mobs are skipped.
        for (Mob m : currentScene.getMobs()) {
            if (m instanceof PlayerMob) continue;
            if ((int)m.getX() == x && (int)m.getY() == y) {
                found = m;
            }
        }
        boolean createMob = found == null;

        ((PlayerMobLogic)mobLogic).activateTool(world,
                (PlayerMob)mob, item,
                createMob ? "createAction"
                        : "deleteAction");

        if (createMob) {
            Persist persist = world.getPersist(Persist.Kind.WORLD);
            final Scene scene;
            // Without a world persist, the mob is added to the scene the world returns for the
            // player's current scene id.
            if (persist == null) {
                scene = world.getScene(data.getCurrentScene());
            } else {
                scene = persist.getScene(data.getCurrentScene());
            }
            Mob newMob = caneOfKantouCreateMob(item.getArgument(), scene, data);
            // A null from the factory adds nothing, though createAction has already run.
            if (newMob != null) {
                // Adding 0.5 centres the new mob in the target cell.
                newMob.setPosition(new Vec2D(x + 0.5, y + 0.5));
                scene.addMob(newMob);
            }
        }
    }

}
