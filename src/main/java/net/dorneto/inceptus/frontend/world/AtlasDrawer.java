/*
 * Renders a whole map as one unfocused image by pointing a WorldDrawer at a MapView centred on
 * scene (0, 0). The reported size is the map's tile extent times 16 on each axis.
 */
package net.dorneto.inceptus.frontend.world;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.atlas.IAtlasScreenshotter;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.GameMap;

public class AtlasDrawer implements IAtlasScreenshotter {

    protected ViewDrawer vd;
    protected MapView mapView;
    protected WorldDrawer wd;
    protected Vec2I size;
    protected boolean drawSceneOutlines;
    
    public AtlasDrawer(ViewDrawer vd, GameMap map) {
        this.vd = vd;
        
        this.mapView = new MapView(map, map.getScene(0, 0));
        mapView.setFocused(false);
        size = mapView.getMapSize().piecewiseMultiply(new Vec2I(16, 16));
    }
    
    public void setDrawSceneOutlines(boolean draw) {
        this.drawSceneOutlines = draw;
    }

    @Override
    public Vec2I getSize() { return size; }

    @Override
    public void draw(Graphics2D g, boolean grid) {
        // The WorldDrawer is made on the first draw and reused afterwards; later calls only swap
        // in the new graphics.
        if (this.wd == null) {
            wd = new WorldDrawer(vd, g);
        }
        wd.setGraphics(g);
        wd.setMapView(mapView);
        int spacing = mapView.getSceneSpacing();
        wd.setScreenRect(new Rect2I(-spacing*16, -spacing*16, size.x, size.y));
        
        wd.setDrawSceneOutlines(drawSceneOutlines);
        wd.setDrawDebug(grid);
        // The screen rect starts spacing*16 before the origin, so translating by the same amount
        // puts that corner at the image edge; the finally block undoes it even if drawing throws.
        g.translate(spacing*16, spacing*16);
        try {
            wd.draw();
        }
        finally {
            g.translate(-spacing*16, -spacing*16);
        }
    }

}
