/*
 * Declares a serializable trigger that starts a script for a world, scene and player, and combines
 * with another hook through add.
 */
package net.dorneto.inceptus.scripting;

import java.io.Serializable;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerMob;

public interface IScriptHook extends Serializable {
    void startScript(IWorld world, Scene scene, PlayerMob player);
    IScriptHook add(IScriptHook more);
}
