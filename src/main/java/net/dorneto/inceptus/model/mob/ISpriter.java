/*
 * Declares one method that builds a sprite through a given factory.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public interface ISpriter {
    public ISprite createSprite(ISpriteFactory factory);
}
