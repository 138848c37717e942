/*
 * A tweak applies itself to a tweakable sprite and chains with other tweaks.
 */
package net.dorneto.inceptus.view;

public interface ISpriteTweak {
	
	public void apply(ITweakable sprite);
	
	public ISpriteTweak addTo(ISpriteTweak other);
	public ISpriteTweak add(ISpriteTweak other);

}
