/*
 * Extends the text box view for spoken dialogue. When the layer has a portrait, the text moves
 * right to make room for it. When the layer has a name, a nametag patch is drawn above the box's
 * top edge and the name is written on it. drawImpl runs the base drawing, which calls the drawBox
 * override, then adds the name and, if the layer has a position, the portrait.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.frontend.view.NinePatch;
import net.dorneto.inceptus.frontend.view.NinePatchRenderer;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.DialogueLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.view.Pindxed;

public class DialogueLayerView extends TextBoxLayerView {

    public static final int PORTRAIT_TEXT_MARGIN = 56;

    public DialogueLayerView(ViewDrawer vd, Graphics2D g, TextBoxLayer l) {
        super(vd, g, l);
    }

    @Override
    protected int x0() {
        // With no portrait the base margin is kept; with one, text starts at 56 to the right of
        // the picture.
        if (layer().getPortrait() == null)
            return super.x0();
        return PORTRAIT_TEXT_MARGIN;
    }

    @Override
    public DialogueLayer layer() {
        return (DialogueLayer) super.layer();
    }

    private NinePatchRenderer nametagNine() {
        return NinePatch.get(layer.getStyle()+"-nametag")
                .renderer(palette, new Pindxed());
    }

    @Override
    protected void drawBox(TextBoxLayer l, int lines) {
        super.drawBox(l, lines);
        if (layer().getFormattedName() != null) {
            // Text is substituted and directives are stripped before measuring, so the tag width
            // follows the visible characters only.
            String name = GameDialog.stripTextDirectives(
                    GameDialog.substituteText(vd.getEngine(),
                            layer().getFormattedName()));
            // For a 6-character name, tagHw is 64+48=112, so the tag is 120 wide at x 8, 24 high,
            // starting 8 above the box.
            int tagHw = 64 + name.length()*16/2;
            nametagNine().draw(g,
                    new Rect2I(8, y0()-8, tagHw+8, 24));
        }
    }

    @Override
    public void drawImpl() {
        super.drawImpl();

        if (layer().getFormattedName() != null) {
            // With no portrait, the name sits halfway between 56 and the base text margin.
            int xLeft = 56;
            if (layer().getPortrait() == null) {
                xLeft = (xLeft+super.x0())/2;
            }
            getPalette().drawString(g, getFont(), layer().getFormattedName(),
                    xLeft, y0()-4, fontColors, false,
                    null, layer().hasDropShadow());
        }
        // A layer without a position skips the portrait.
        if (layer.getPosition() == null) return;

        if (layer().getPortrait() != null)
            drawPortrait();
    }

    protected void drawPortrait() {
        // The portrait offset is added to x 8 and to 8 above the box's top edge.
        int px = 8 + layer().getPortraitPosition().x;
        int py = y0() + layer().getPortraitPosition().y-8;
        getPalette().drawPicture(g, layer().getPortrait(), px, py);
    }

}
