/*
 * A layer that is complete at once, draws nothing and returns the JSON it was built with, so its
 * owner can replace it with the layer that JSON describes.
 */
package net.dorneto.inceptus.frontend.util;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.json.JSON;

public class TitleDirective implements TitleAnimation {
    private JSON directive;

    public TitleDirective(JSON directive) {
        this.directive = directive;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void draw(Graphics2D d, Palette pal) {}

    @Override
    public JSON optDirective() {
        return directive;
    }
}
