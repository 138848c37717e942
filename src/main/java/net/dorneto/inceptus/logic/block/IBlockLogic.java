/*
 * Contract for per-block behaviour, called with a cell position, its scene and the world, with a
 * normal tick and a frozen tick.
 */
package net.dorneto.inceptus.logic.block;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;

public interface IBlockLogic {

    void tick(int x, int y, Scene scene, IWorld world);
    void frozenTick(int x, int y, Scene scene, IWorld world);

}
