/*
 * Renders the dungeon from an overworld phase's generator into the view's background using
 * intensity colouring. Each draw clears the background to white. It then paints only when the
 * phase has both a generator with a dungeon and a colour map; otherwise the white background is
 * all that shows.
 */
package net.dorneto.inceptus.frontend.layer.gen;

import java.awt.Color;
import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.generator.overworld.MetazeldaPhase;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.viewer.FreeformDungeonView;

public class MetazeldaOverworldMethodDisplay implements IGenerationMethodDisplay {

    private MetazeldaPhase phase;
    private FreeformDungeonView view;
    
    public MetazeldaOverworldMethodDisplay(MetazeldaPhase phase) {
        this.phase = phase;
        view = new FreeformDungeonView(null);
        view.setColoringMode(FreeformDungeonView.ColoringMode.INTENSITY);
    }
    
    @Override
    public void draw(ViewDrawer view, Graphics2D g2) {
        Graphics2D bg = view.getBackgroundGraphics();
        view.setDrawBackground(true);
        bg.setColor(Color.WHITE);
        bg.fillRect(0, 0, view.getBackgroundSize().width,
                view.getBackgroundSize().height);
        IDungeon dun = null;
        if (phase.getGenerator() != null)
            dun = phase.getGenerator().getDungeon();
        if (dun == null)
            return;
        if (phase.getColorMap() == null)
            return;
        // The colour map is reapplied on every draw, so changes to the phase's map take effect on
        // the next frame.
        this.view.setColorMap(phase.getColorMap());
        this.view.draw(bg, view.getBackgroundSize(), dun);
    }
}
