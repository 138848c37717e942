package net.dorneto.inceptus.item;

import net.dorneto.inceptus.model.mob.ISpriter;

/**
 * Something that can be drawn in the game world via a sprite.
 */
public interface ILiftable extends ISpriter
{
}
