/*
 * Dialogue view that also draws the item sprite for new-item layers, next to the usual portrait.
 * The sprite is built from the layer's item on the first draw that finds one and is then cached in
 * itemSprite. Later draws reuse it without looking at the item again.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.layer.NewItemLayer;
import net.dorneto.inceptus.logic.layer.NewThingLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.view.ISprite;

public class NewThingLayerView extends DialogueLayerView {
    private SpriteFactory spriteFactory;
    protected ISprite itemSprite;

    public NewThingLayerView(ViewDrawer vd, Graphics2D g, TextBoxLayer layer) {
        super(vd, g, layer);
        spriteFactory = new SpriteFactory(vd, g, getPalette(), null);
    }

    @Override
    public NewThingLayer layer() {
        // The cast throws ClassCastException if the layer is not a NewThingLayer.
        return (NewThingLayer) super.layer();
    }

    @Override
    protected void drawPortrait() {
        super.drawPortrait();
        if (itemSprite == null && layer() instanceof NewItemLayer) {
            GameItem item = ((NewItemLayer) layer()).getItem();
            if (item != null)
                itemSprite = item.createSprite(spriteFactory);
        }
        if (itemSprite != null) {
            AffineTransform xfm = g.getTransform();
            try {
                // The sprite is placed 49 pixels from the left and one pixel above y0(). The
                // finally block restores the transform even if drawing throws.
                g.translate(3 * 16 + 1, y0() - 1);
                itemSprite.draw();
            } finally {
                g.setTransform(xfm);
            }
        }
    }
}
