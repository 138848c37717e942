/*
 * Base for layers that paint themselves instead of through a dedicated view. The factory wraps the
 * layer in a self-drawn view, which calls draw with itself. draw stores that view's drawing tools
 * in the fields and then runs drawImpl, which subclasses override. The fields stay null until the
 * first draw, so nothing may use them before then.
 */
package net.dorneto.inceptus.logic.layer;

import java.awt.Graphics2D;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.layer.LayerView;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.tiles.TileDrawer;
import net.dorneto.inceptus.frontend.view.ItemDrawer;
import net.dorneto.inceptus.frontend.view.NinePatchRenderer;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.inceptus.view.IPindxed;

public abstract class SelfDrawnLayer extends GameLayer {

    protected LayerView<?> view;
    protected ViewDrawer viewDrawer;
    protected Graphics2D graphics;
    protected Palette palette;
    protected BitmapFont font;
    protected ItemDrawer itemDrawer;
    protected TileDrawer tileDrawer;
    protected SpriteFactory spriteFactory;
    
    public SelfDrawnLayer(GameEngine engine) {
        super(engine);
    }
    
    @Override
    public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> view) {
        return factory.makeSelfDrawnLayerView(view, this);
    }

    /**
     * The tile drawer and sprite factory are rebuilt on every draw with no world attached. The
     * sprite factory is handed back to the view. All fields must be set before drawImpl runs.
     */
    public void draw(LayerView<?> view) {
        this.view = view;
        this.viewDrawer = view.getViewDrawer();
        this.graphics = view.getGraphics();
        this.palette = view.getPalette();
        this.font = view.getFont();
        this.itemDrawer = view.getItemDrawer();
        tileDrawer = new TileDrawer(view.getViewDrawer(), graphics,
                palette, (IWorld)null, null);
        spriteFactory = new SpriteFactory(view.getViewDrawer(), graphics, palette, null);
        this.view.setSpriteFactory(spriteFactory);

        drawImpl();
    }

    /**
     * Both nine overloads delegate to the stored view, which only exists after the first draw.
     */
    public NinePatchRenderer nine() {
        return view.nine();
    }

    public NinePatchRenderer nine(IPindxed pindxed) {
        return view.nine(pindxed);
    }

    protected void drawImpl() {}
    
}
