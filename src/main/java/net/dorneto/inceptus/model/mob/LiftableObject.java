/*
 * Lists fixed liftable objects. Each constant builds its own sprite through the given factory from
 * a named sheet at row 0. The bomb also gets a colour tweak, combined with a tweak that sets its
 * animation kind to NONE, so it shows as a still frame. Both pizza boxes use the factory's default
 * tweaks.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.ILiftable;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public enum LiftableObject implements ILiftable {
    BOMB {
        public ISprite createSprite(ISpriteFactory factory) {
            return factory.makeSprite("bombs", 0,
                    SpriteTweaks.colorize(4*68+1, 8*68+2).addTo(
                            SpriteTweaks.animationKind(ITweakable.AnimKind.NONE)));
        }
    },
    PIZZABOX {
        public ISprite createSprite(ISpriteFactory factory) {
            return factory.makeSprite("pizzabox", 0);
        }
    },
    PIZZABOX_GLITCH {
        public ISprite createSprite(ISpriteFactory factory) {
            return factory.makeSprite("pizzabox-glitch", 0);
        }
    };

    private static final Vec2D SIZE_FULL_TILE = new Vec2D(1,1);

}
