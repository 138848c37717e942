/*
 * Declares a callback that receives the engine, a world and a scene to set them up.
 */
package net.dorneto.inceptus.scripting;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;

public interface IWorldInitScript {
    void init(GameEngine engine, IWorld world, Scene scene);
}
