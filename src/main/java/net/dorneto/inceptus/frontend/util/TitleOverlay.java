/*
 * Stacks several child layers built from directive elements 1 onward, drawing them in list order
 * so later layers end up on top.
 */
package net.dorneto.inceptus.frontend.util;

import assets.Assets;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.json.JSON;

public class TitleOverlay implements TitleAnimation {
    private List<TitleAnimation> layers = new ArrayList<TitleAnimation>();

    public TitleOverlay(JSON dir) {
        ImageLoader il = Assets.getInstance().getLoader(ImageLoader.class);
        for (int i = 1; i < dir.size(); i++) {
            layers.add(il.getTitleAnimation(dir.get(i)));
        }
    }

    @Override
    public boolean isComplete() {
        // Complete only when every child is; an overlay with no children is complete at once.
        for (TitleAnimation anim : layers)
            if (!anim.isComplete()) return false;
        return true;
    }

    @Override
    public void draw(Graphics2D d, Palette pal) {
        for (TitleAnimation anim : layers)
            anim.draw(d, pal);
    }

    @Override
    public JSON optDirective() {
        // Replacement directives of the children are not passed up.
        return null;
    }
}
