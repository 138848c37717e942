/*
 * Draws the game world for the current scene using a WorldDrawer that this view owns. Each frame,
 * once the layer is loaded and a camera offset exists, it refreshes the map view, draws the world,
 * and then decays every block's jitter by one. It can also build an atlas drawer for the parent
 * map of the player's current scene.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.atlas.IAtlasCapableView;
import net.dorneto.inceptus.frontend.atlas.IAtlasScreenshotter;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.frontend.world.AtlasDrawer;
import net.dorneto.inceptus.frontend.world.MapView;
import net.dorneto.inceptus.frontend.world.WorldDrawer;
import net.dorneto.inceptus.logic.layer.GameLayer;
import net.dorneto.inceptus.logic.layer.WorldLayer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.util.IdUtils;

public class WorldLayerView extends LayerView<GameLayer> implements IAtlasCapableView {

    public final static int LOAD_TIME_THRESHOLD = 600;
    
    protected WorldDrawer wd;
    protected BufferedImage sceneGlitchBuffer;
    /**
     * Primary biome id seen at the last map-view rebuild.
     */
    protected String biome;

    public WorldLayerView(ViewDrawer vd, Graphics2D g, GameLayer layer) {
        super(vd, g, layer);
        wd = new WorldDrawer(vd,g);
    }
    
    protected boolean isLoaded() {
        return ((WorldLayer)layer).isLoaded();
    }
    
    public Vec2D getCameraOffset() {
        return vd.getEngine().getPlayer().getCameraOffset();
    }
    
    @Override
    public void drawImpl() {
        if(!isLoaded())
            return;
        Vec2D offs = getCameraOffset();
        // With no camera offset the frame is skipped, and jitter does not decay either.
        if(offs == null) return;
        wd.setCameraOffset(offs);

        // The map view must match the current scene before drawing, and the graphics are set again
        // each frame.
        updateMapView();
        wd.setGraphics(g);
        wd.draw();
        
        updateJitter();
    }
    
    protected void updateMapView() {        
        Scene scn = getScene();
        // Rebuilds when the scene object or its biome id differs from the cached one.
        if(scn != wd.getScene() || biome != scn.getPrimaryBiomeId()) {
            wd.setMapView(new MapView(getMap(), scn));
            biome = scn.getPrimaryBiomeId();
        }
    }
    
    private void updateJitter() {
        Scene scn = getScene();
        if(scn == null) return;
        
        for(int x=0; x<scn.getWidth(); ++x)
            for(int y=0; y<scn.getHeight(); ++y) {
                Block b = scn.getBlock(x,y);
                // Floors at zero: jitter 3 reaches 0 after three frames.
                b.setJitter(Math.max(0, b.getJitter()-1));
            }
    }

    @Override
    public void setGraphics(Graphics2D g) {
        super.setGraphics(g);
        // Keeps the world drawer's graphics in step with this view's own.
        wd.setGraphics(g);
    }

    @Override
    public IAtlasScreenshotter createAtlasScreenshotter() {
        IWorld world = vd.getEngine().getWorld();
        // Returns null when there is no world or the player's parent map cannot be found.
        if(world==null) return null;
        String parent = IdUtils.parentMapId(world.getPlayerData().getCurrentScene());
        GameMap map = world.getPersist(Persist.Kind.WORLD).getMap(parent);
        if(map==null) return null;
        return new AtlasDrawer(vd, map);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public boolean handlesTelescope() {
        return true;
    }
}
