/*
 * Draws a child layer at a fixed offset and covers it with a palette color whose opacity grows
 * from zero over a set number of seconds, starting from the first draw call.
 */
package net.dorneto.inceptus.frontend.util;

import assets.Assets;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Date;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class TitleFade implements TitleAnimation {
    private TitleAnimation layer;
    private Vec2D pos;
    private int pindx;
    private double duration;
    private long timeStart;

    /**
     * Reads the child layer, offset, hex palette index and duration in seconds from directive
     * elements 1 to 4.
     */
    public TitleFade(JSON dir) {
        layer = Assets.getInstance().getLoader(ImageLoader.class).getTitleAnimation(dir.get(1));
        pos = dir.get(JSONUtil.cVec2D,2);
        pindx = dir.get(JSON.cHexInt,3);
        duration = dir.getDouble(4);
    }

    private long now() {
        return new Date().getTime();
    }

    @Override
    public boolean isComplete() {
        // A zero timeStart means draw has not run yet, so the fade counts as unfinished.
        return timeStart != 0 && (now() - timeStart)/1000. > duration;
    }

    @Override
    public void draw(Graphics2D d, Palette pal) {
        if (timeStart == 0) timeStart = now();

        AffineTransform before = d.getTransform();
        d.translate(pos.x, pos.y);
        layer.draw(d, pal);

        d.setTransform(before);
        // With a 2 second duration and 1000 ms elapsed, alpha is 255*1000/2000, truncated to 127.
        int alpha = (int)(255L * (now() - timeStart)/(1000.*duration));
        Color c = Palettes.getDefaultPalette().getColor(pindx);
        d.setColor(new Color(c.getRed(),c.getGreen(),c.getBlue(),alpha));
        d.fillRect(-320,-192,960,576);
    }

    @Override
    public JSON optDirective() {
        return null;
    }
}
