/*
 * Declares creating a Mob within a parent Scene, given a canDrop flag, and redeclares toString.
 */
package net.dorneto.inceptus.util;

import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;

public interface IMobFactory {
    public Mob create(Scene parent, boolean canDrop);
    public String toString();
}
