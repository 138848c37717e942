/*
 * Hands drawing straight to the overworld phase, which renders itself onto the foreground graphics
 * context; the view drawer's background is not touched.
 */
package net.dorneto.inceptus.frontend.layer.gen;

import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.generator.overworld.OverworldPhase;

public class OverworldPhaseDisplay implements IGenerationMethodDisplay {

    private OverworldPhase phase;
    
    public OverworldPhaseDisplay(OverworldPhase phase) {
        this.phase = phase;
    }
    
    @Override
    public void draw(ViewDrawer view, Graphics2D g2) {
        phase.render(g2);
    }

}
