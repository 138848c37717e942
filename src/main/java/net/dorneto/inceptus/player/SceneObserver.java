/*
 * Declares callbacks for an observer: its owning Player, sound playback by name, world object
 * updates.
 */
package net.dorneto.inceptus.player;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.GameObject;

public interface SceneObserver {
    public Player getOwner();
    public void playSound(String name);
    public void onObjectUpdate(IWorld world, GameObject gl);
}
