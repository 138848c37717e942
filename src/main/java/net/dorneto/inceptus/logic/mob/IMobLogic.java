/*
 * Declares what each mob's behaviour provides: a persistence kind with its setter, a persist
 * object for the world, and a per-tick update plus a separate tick used while frozen.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.persist.Persist;

public interface IMobLogic {
    public Persist.Kind getPersistKind();
    public void setPersistKind(Persist.Kind kind);

    public Persist getPersist(IWorld world);
    void tick(Mob mob, Scene scene, IWorld world);

    void frozenTick(Mob mob, Scene scene, IWorld world);
}
