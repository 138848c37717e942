/*
 * Moves a child layer in a straight line from a start offset to an end offset over a set number of
 * seconds, timing from the first draw.
 */
package net.dorneto.inceptus.frontend.util;

import assets.Assets;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Date;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class TitleScroll implements TitleAnimation {
    private TitleAnimation layer;
    private Vec2D start, end;
    private double duration;
    private long timeStart;

    public TitleScroll(JSON dir) {
        layer = Assets.getInstance().getLoader(ImageLoader.class).getTitleAnimation(dir.get(1));
        start = dir.get(JSONUtil.cVec2D,2);
        end = dir.get(JSONUtil.cVec2D,3);
        duration = dir.getDouble(4);
    }

    private long now() {
        return new Date().getTime();
    }

    @Override
    public boolean isComplete() {
        // Uses >= here, so the layer is done as soon as the full duration has passed.
        return timeStart != 0 && (now() - timeStart)/1000. >= duration;
    }

    @Override
    public void draw(Graphics2D d, Palette pal) {
        if (timeStart == 0) timeStart = now();

        // f is clamped to 0..1; from (0,0) to (100,50) over 4 seconds, 1 s in gives f = 0.25 and a
        // position of (25, 12.5).
        double f = Math.min(1, Math.max(0, (now() - timeStart)/(1000.*duration)));
        Vec2D pos = start.add(end.subtract(start).multiply(f));

        AffineTransform before = d.getTransform();
        d.translate(pos.x, pos.y);
        layer.draw(d, pal);

        d.setTransform(before);
    }

    @Override
    public JSON optDirective() {
        return null;
    }
}
