/*
 * A behaviourless mob drawn as a single map tile, chosen by a tile index and a BlockAppearance.
 * getLogic asks the factory for its null logic, and the constructors set no bounds or actions. The
 * copy constructor takes both fields straight from the source mob.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class TileMob extends Mob {

	private static final long serialVersionUID = 1L;

	protected int tileIndex;
	protected BlockAppearance appearance;
	
	public TileMob(String name, int tileIndex, BlockAppearance appearance) {
		super(name);
		this.tileIndex = tileIndex;
		this.appearance = appearance;
	}

	public TileMob(String name, TileMob mob) {
		super(name, mob);		
		this.tileIndex = mob.tileIndex;
		this.appearance = mob.appearance;
	}

	@Override
	public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic prev) {
		return factory.makeNull(prev);
	}
	
	@Override
	protected ISprite createSpriteImpl(ISpriteFactory factory) {
		// The tile is placed at -0.5, -0.5 relative to the mob.
		return factory.makeTileSprite(tileIndex, appearance, -0.5, -0.5);
	}
}
