/*
 * Contract for objects that paint one generation method's state onto a view.
 */
package net.dorneto.inceptus.frontend.layer.gen;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.ViewDrawer;

public interface IGenerationMethodDisplay {

    void draw(ViewDrawer view, Graphics2D g2);
}
