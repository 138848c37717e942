/*
 * Declares a script's entry points, start and tick, its completion check and the context it runs
 * in: world, scene, player, activator, attached object id and arguments are set from outside, and
 * two flags report whether the player or the world should be frozen while it runs.
 */
package net.dorneto.inceptus.scripting;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;

public interface IScript<AttachedT extends GameObject> {
    void start();
    void tick();
    boolean isFinished();

    IWorld getWorld();
    void setWorld(IWorld world);
    Scene getScene(Persist.Kind kind);
    Scene getScene();
    void setScene(Scene scene);
    Player getPlayer();
    LocalPlayer getLocalPlayer();
    void setPlayer(Player player);
    void setActivator(PlayerMob player);
    PlayerMob getActivator();
    PlayerData getPlayerData();
    PlayerMob getPlayerMob();
    GameEngine getEngine();
    ScriptContext getContext();

    /**
     * The game object with which this script is associated.
     */
    AttachedT getAttachedTo();
    /**
     * Only the id is passed in; AbstractScript resolves it to the object on each getAttachedTo
     * call.
     */
    void setAttachedToId(String id);

    void setArgs(Object[] args);
    Object[] getArgs();

    boolean isPlayerFrozen();
    boolean isWorldFrozen();
}
