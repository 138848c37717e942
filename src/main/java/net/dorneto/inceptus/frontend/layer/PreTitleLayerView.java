/*
 * Plays a chain of title animations over a black screen, drawing only the first animation that is
 * not finished. The animations are built from the layer's JSON entries through the image loader on
 * first use and cached in titles. When the layer is on top and flagged for reset, the cache is
 * dropped so the chain starts again. Each draw handles the head's sound directive, drops finished
 * heads, and when the last one finishes it tells the layer to skip to its end.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.List;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.inceptus.frontend.util.TitleAnimation;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.PreTitleLayer;
import net.dorneto.json.JSON;

public class PreTitleLayerView extends LayerView<PreTitleLayer> implements ImageObserver {

    private List<TitleAnimation> titles;

    public PreTitleLayerView(ViewDrawer vd, Graphics2D g, PreTitleLayer layer) {
        super(vd, g, layer);
    }

    private List<TitleAnimation> getTitles(PreTitleLayer l) {
        if (titles == null) {
            final ImageLoader loader = Assets.getInstance().getLoader(ImageLoader.class);
            titles = CollectionUtil.mapped(l.getTitles(), new UnaryFunction<TitleAnimation,JSON>() {
                public TitleAnimation run(JSON a) {
                    return loader.getTitleAnimation(a);
                }
            });
        }
        return titles;
    }

    @Override
    public void drawImpl() {
        // The reset flag is read and cleared only while this layer is on top, so a reset requested
        // beneath another layer waits until it comes back.
        if (layer.getEngine().getTopLayer() == layer) {
            if (layer.isReset()) {
                titles = null;
                layer.setReset(false);
            }
        }
        g.setColor(Color.BLACK);
        Rect2I screenRect = vd.getScreenRect();
        g.fillRect(screenRect.x, screenRect.y, screenRect.w,
            screenRect.h);

        List<TitleAnimation> titles = getTitles(layer);
        while (true) {
            assert(titles.size() != 0);
            if (titles.size() == 0)
                return;
            TitleAnimation t0 = titles.get(0);
            
            if (t0.optDirective() != null) {
    			JSON directive = t0.optDirective();
    			// Index 1 of the directive names the action and index 2 its argument; "sound" is
    			// the only action handled.
    			if (directive.getString(1).equals("sound")) {
    				vd.getEngine().getSoundService().playSound(directive.getString(2));
    			}
            }
            
            if (t0.isComplete()) {
                if (titles.size() > 1) {
                    // Removing from the cached list keeps progress between draws. The loop
                    // continues so the next animation is handled in the same frame with no blank
                    // frame.
                    titles.remove(0);
                } else {
                    layer.skipToEnd();
                    return;
                }
                continue;
            }
            t0.draw(g,getPalette());
            break;
        }
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    /**
     * Returning true tells AWT that this observer still wants image updates.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y,
            int width, int height) {
        return true;
    }
}
