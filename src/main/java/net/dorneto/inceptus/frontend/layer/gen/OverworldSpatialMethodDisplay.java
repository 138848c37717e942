/*
 * Draws an overworld spatial phase by wrapping its current room generator in a fresh spatial
 * display each frame and labelling the current group id. Nothing is drawn while the phase has no
 * current generator.
 */
package net.dorneto.inceptus.frontend.layer.gen;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.generator.overworld.AbstractSpatialPhase;

public class OverworldSpatialMethodDisplay extends TilingMethodDisplay {

    protected AbstractSpatialPhase phase;
    
    public OverworldSpatialMethodDisplay(AbstractSpatialPhase phase) {
        super(phase);
        this.phase = phase;
    }
    
    @Override
    public void draw(ViewDrawer view, Graphics2D g2) {
        if (phase.getCurrentGenerator() != null) {
            // The transform is saved here and restored in finally, so changes made by the nested
            // display cannot leak into later drawing.
            AffineTransform at = g2.getTransform();
            try {
                IGenerationMethodDisplay disp =
                    new SpatialMethodDisplay(phase.getCurrentGenerator());
                disp.draw(view, g2);
                
                // A baseline at one font height keeps the label inside the top edge.
                g2.drawString("Group: "+Integer.toString(phase.getCurrentGroup().id),
                        0, g2.getFontMetrics().getHeight());
            } finally {
                g2.setTransform(at);
            }
        }
    }

}
