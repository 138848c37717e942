/*
 * Draws a dialogue box for a TextBoxLayer. It places the box by the layer's position and an
 * optional slide-in, draws the rows of text, and blinks a confirm prompt while the layer waits for
 * input. Commands embedded in the text arrive through a callback. They set a per-frame glitch
 * flag, which drawImpl then passes to the layer, or they forward tile-gap requests.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.view.NinePatch;
import net.dorneto.inceptus.frontend.view.NinePatchRenderer;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;

public class TextBoxLayerView extends LayerView<TextBoxLayer> {

    protected IPindxed fontColors;
    /**
     * Called by drawString for commands found in the text. "glitch" and "unglitch" set the flag,
     * and "tileGaps:" passes the rest of the command to the layer.
     */
    private Palette.TextCommandCallback textCommandCallback = new Palette.TextCommandCallback() {
        @Override
        public void runCommand(String cmd) {
            if("glitch".equals(cmd)) glitch = true;
            else if("unglitch".equals(cmd)) glitch = false;
            else if(cmd.startsWith("tileGaps:")) {
                System.out.println("tileGaps cmd " + cmd);
                layer.showTileGaps(cmd.substring("tileGaps:".length()));
            }
        }
    };
    /**
     * Three-state: null means no glitch command was seen during this frame's drawText.
     */
    private Boolean glitch;
    
    public TextBoxLayerView(ViewDrawer vd, Graphics2D g, TextBoxLayer l) {
        super(vd, g, l);
    }

    @Override
    public void drawImpl() {
        if(layer.getPosition() == null) return;

        // Font colours are read from the style config again on every frame, so style changes show
        // up at once.
        fontColors = Pindxed.filled(layer.getStyleConfig().get(JSON.cHexInt,"fontColor"));
        int y0 = y0();
        drawBox(layer, y0);
        // Reset before drawing so only commands in this frame's text change the layer's forced
        // glitch.
        glitch = null;
        drawText(layer, y0);
        if(glitch != null) {
            if(glitch) layer.setForceGlitch(true);
            else layer.setForceGlitch(false);
        }
        if(layer.waitingForConfirm() && !layer.isOverlay()) {
            // Blinks by shifting out 4 bits of the tick count: 16 ticks shown, then 16 hidden.
            if((vd.getTickNum()>>4)%2==0) {
                drawConfirmGlyph(layer, y0);
            }
        }
    }

    @Override
    public NinePatchRenderer nine(IPindxed pindx) {
        // Both nine() overloads take the patch from the layer's style instead of the inherited
        // one.
        return NinePatch.get(layer.getStyle()).renderer(palette, pindx);
    }
    
    @Override
    public NinePatchRenderer nine() {
        return NinePatch.get(layer.getStyle()).renderer(palette, new Pindxed());
    }

    protected void drawBox(TextBoxLayer layer, int y0) {
        // The height fits the rows plus one: 3 rows give 64 pixels.
        nine().draw(g, new Rect2I(8, y0+8, 304, (this.layer.textRows()+1)*16));
    }

    protected int y0() {
        if(layer.getPosition() == null) return 0;
        
        int origin;
        switch(layer.getPosition()) {
        case TOP: origin = 0; break;
        // BOTTOM puts the box in the last rows of a 12-row screen: 3 rows give origin 7, so y =
        // 112. The default case centres it, with (12 - 5) / 2 = 3 giving y = 48.
        case BOTTOM: origin = 12-(2+layer.textRows()); break;
        default: origin = (12-(2+layer.textRows()))/2; break;
        }
                
        int y = origin*16;
        
        double sweepTime = 0.5;
        // During the first half second the box slides up from 192 pixels lower; at 0.25 s it is 96
        // pixels down.
        if(layer.isSweepIn() && layer.getTimeElapsed() < sweepTime)
        	y += (int)((sweepTime - layer.getTimeElapsed()) * 192.0 / sweepTime);
        
        return y;
    }
    
    protected int x0() {
        return 16;
    }
    
    protected void drawText(TextBoxLayer layer, int y0) {
        String s = "";
        for(int row=0; row < this.layer.textRows(); ++row)
            s += this.layer.getRow(row) + "\n";
        getPalette().drawString(g, getFont(), s,
            x0(), y0+16+2, fontColors, false, textCommandCallback, this.layer.hasDropShadow());
    }
    
    protected void drawConfirmGlyph(TextBoxLayer layer, int y0) {
        BitmapFont font = getFont();
        String confirmGlyph = "_";
        int offY = 8;
        // After 3 seconds of waiting the plain glyph becomes a tiny-font prompt that names the
        // confirm key.
        if(this.layer.getTimeElapsed() > 3.0) {
            font = getFont("tiny");
            confirmGlyph = "Press "+Key.CONFIRM1.getName(getPlayer().getControls());
            offY = 16;
        }
        int textWidth = confirmGlyph.length() * font.getCharW();
        // The prompt's right edge sits near half the text width: with 36 columns and an 8-pixel
        // "_" this gives 16 + 288 - 8 + 2 = 298.
        getPalette().drawString(g, font, confirmGlyph,
            x0() + this.layer.textCols()*16/2 - textWidth + 2,
            y0+this.layer.textRows()*16+offY, fontColors);
    }

}
