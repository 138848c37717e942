package net.dorneto.inceptus.view;

/**
 * A group of sprites usable wherever a single ISprite is expected.
 */
public interface ISpriteList extends ISprite {
	
	// No additional public methods!
	
}
