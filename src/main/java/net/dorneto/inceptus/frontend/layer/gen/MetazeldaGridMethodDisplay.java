/*
 * Shows a grid dungeon generator's current dungeon by painting it into the view's background
 * layer. The generator is fetched once at construction. Each draw clears the background to white
 * and renders whatever dungeon the generator holds at that moment.
 */
package net.dorneto.inceptus.frontend.layer.gen;

import java.awt.Color;
import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.generator.MetazeldaGridGenerationMethod;
import net.dorneto.metazelda.generators.IDungeonGenerator;
import net.dorneto.metazelda.viewer.GridDungeonView;
import net.dorneto.metazelda.viewer.IDungeonView;

public class MetazeldaGridMethodDisplay implements IGenerationMethodDisplay {

    private IDungeonGenerator gen;
    private IDungeonView view;
    
    public MetazeldaGridMethodDisplay(MetazeldaGridGenerationMethod g) {
        gen = g.get();
        view = new GridDungeonView();
    }
    
    @Override
    public void draw(ViewDrawer view, Graphics2D g2) {
        Graphics2D bg = view.getBackgroundGraphics();
        view.setDrawBackground(true);
        bg.setColor(Color.WHITE);
        bg.fillRect(0, 0, view.getBackgroundSize().width,
                view.getBackgroundSize().height);
        // The parameter named view shadows the field, so this.view is the grid renderer while view
        // is the drawer.
        this.view.draw(bg, view.getBackgroundSize(),
                gen.getDungeon());
    }
}
