/*
 * add returns a tweak that applies this one and then the other to the same sprite; addTo puts this
 * one after the other, and a null partner gives back this.
 */
package net.dorneto.inceptus.view;

public abstract class AbstractSpriteTweak implements ISpriteTweak {

	public ISpriteTweak add(final ISpriteTweak other) {
		if (other == null) return this;
		return new AbstractSpriteTweak() {
			@Override
			public void apply(ITweakable sprite) {
				AbstractSpriteTweak.this.apply(sprite);
				other.apply(sprite);
			}
		};
	}

	public ISpriteTweak addTo(ISpriteTweak other) {
		if (other == null) return this;
		return other.add(this);
	}

}
