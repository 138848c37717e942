package net.dorneto.inceptus.frontend.util;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.json.JSON;

/**
 * One drawable layer of the title sequence. isComplete reports when it has finished.
 */
public interface TitleAnimation {
    boolean isComplete();
    void draw(Graphics2D d, Palette pal);
    /**
     * If this layer, when complete, should be replaced with a new layer,
     * return the new directive, otherwise return null.
     */
    JSON optDirective();
}
