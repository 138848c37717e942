/*
 * Declares a callback that receives the game engine to set it up.
 */
package net.dorneto.inceptus.scripting;

import net.dorneto.inceptus.GameEngine;

public interface IGameInitScript {
    void init(GameEngine engine);
}
