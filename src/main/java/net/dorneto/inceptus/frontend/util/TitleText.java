/*
 * Draws one line of text from directive data in the default bitmap font and is complete
 * immediately.
 */
package net.dorneto.inceptus.frontend.util;

import assets.Assets;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class TitleText implements TitleAnimation {
    private String text;
    private Vec2I position;
    private boolean centered;
    private IPindxed textColor;

    /**
     * Elements 1 to 4 hold the text, its position, the centered flag and a color name that
     * Pindxed.pindxFromString turns into a palette index; the other Pindxed arguments stay 0.
     */
    public TitleText(JSON dir) {
        text = dir.getString(1);
        position = dir.get(JSONUtil.cVec2I,2);
        centered = dir.getBoolean(3);
        textColor = new Pindxed(Pindxed.pindxFromString(dir.getString(4)),
                                0, 0, 0);
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void draw(Graphics2D d, Palette pal) {
        // The font is fetched from the registry on every draw rather than kept.
        pal.drawString(d, Assets.getInstance().getRegistry(BitmapFontRegistry.class).getDefault(),
                       text, position.x, position.y, textColor, centered);
    }

    @Override
    public JSON optDirective() {
        return null;
    }
}
