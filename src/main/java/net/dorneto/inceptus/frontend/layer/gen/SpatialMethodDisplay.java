/*
 * Paints a room generator's current scene as coloured blocks in a fixed 320 by 192 area of the
 * graphics context. A nested room view subclass supplies the per-block drawing, filling each block
 * with the default palette colour named by its kind.
 */
package net.dorneto.inceptus.frontend.layer.gen;

import java.awt.Dimension;
import java.awt.Graphics2D;

import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.RoomGenerator;
import net.dorneto.spatial.viewer.RoomView;

public class SpatialMethodDisplay implements IGenerationMethodDisplay {

    protected RoomGenerator spatial;
    
    protected class MyRoomView extends RoomView {
        @Override
        protected void drawBlock(Graphics2D g2, BlockKind k2, int x, int y,
                int w, int h) {
            // Null block kinds are skipped, leaving the backdrop visible.
            if (k2 == null)
                return;
            // Every non-null kind must be a SpatialBlockKind, or the cast throws
            // ClassCastException.
            SpatialBlockMapping.SpatialBlockKind k = (SpatialBlockMapping.SpatialBlockKind) k2;
            g2.setColor(Palettes.getDefaultPalette().getColor(k.pindx));
            g2.fillRect(x, y, w, h);
        }
    }
    
    protected MyRoomView roomView;
    
    public SpatialMethodDisplay(RoomGenerator spatial) {
        this.spatial = spatial;
        this.roomView = new MyRoomView();
    }
    
    public void draw(ViewDrawer view, Graphics2D g2) {
        // Nothing is drawn until the generator has a scene.
        if (spatial.getScene() == null)
            if (spatial.getScene() == null)
                return;
            else
                return;
        g2.setColor(Palettes.getDefaultPalette().getColor(0x555));
        g2.fillRect(0,0,320,192);
        roomView.draw(g2, new Dimension(320,192), spatial.getScene());
    }


}
