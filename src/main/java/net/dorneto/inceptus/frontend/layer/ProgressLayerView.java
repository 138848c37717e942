/*
 * Draws a progress screen for a ProgressLayer. It can first fill the whole screen with palette
 * colour 0. If the layer asks for a box, it then draws a nine-patch box, a two-tone progress bar
 * and a label. The layer's name goes under the label, word-wrapped and centred. The wrapped name
 * is computed once and kept in a field that later frames reuse.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;
import java.util.List;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.ProgressLayer;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.view.Pindxed;

public class ProgressLayerView extends LayerView<ProgressLayer> {

	/**
	 * Wrapped lines of the layer's name, filled lazily on the first frame where the layer has a
	 * name and reused afterwards.
	 */
	protected List<String> name;
	private static final int TEXT_COLOR = 0x555;
	
	public ProgressLayerView(ViewDrawer vd, Graphics2D g, ProgressLayer layer) { 
		super(vd,g,layer);
	}

	@Override
	public void drawImpl() {
		// Wrapping happens only while the cache is empty, so a name set on the layer after the
		// first wrap is not picked up.
		if(name == null) {
			if(layer.getName()!=null)
				name = StringUtil.wrapWords(layer.getName(),36);
		}

		if(layer.hasBackground()) {
			fillBackground();
		}
		
		// Without the box flag only the optional background is drawn, and there is no bar or
		// label.
		if(!layer.isShowBox())
			return;
		
		drawBox();
		drawProgress();
		drawLabel();
	}
	
	@Override
	public boolean isOpaque() {
		return layer.hasBackground();
	}
	
	protected void fillBackground() {
		g.setColor(getPalette().getColor(0));
		Rect2I r = vd.getScreenRect();
		g.fillRect(r.x,r.y,r.w,r.h);
	}

	protected Graphics2D getForegroundGraphics() { return g; }
	
	protected void drawBox() {
		Graphics2D g = getForegroundGraphics();
		nine().draw(g, new Rect2I(8,64,304,64));
	}
	
	protected void drawLabel() {
		String s = layer.getLabel()+"...";
		Graphics2D g = getForegroundGraphics();
		int clearColor = TEXT_COLOR;
		getPalette().drawString(g,getFont(),s,96,80,new Pindxed(clearColor,clearColor,clearColor,clearColor));
		
		if(name != null) {
			int y0 = 96;
			for(String line : name) {
				// Centres the line assuming 8 pixels per character: a 10-character line gives 320
				// - 80 = 240, so x0 = 120.
				int x0 = (320-line.length()*16/2)/2;
				getPalette().drawString(g,getFont(),line,x0,y0);
				y0 += 16;
			}
		}
	}
	
	protected void drawProgress() {
		double progress = layer.getProgress();
		// At exactly zero progress the bar and its track are both skipped.
		if(progress == 0.0) return;
		
		g.setColor(getPalette().getColor(PlayerMob.DEFAULT_COLOR.getPindx2()));
		g.fillRect(24, 96 + 8, 272,16);
		g.setColor(getPalette().getColor(PlayerMob.DEFAULT_COLOR.getPindx1()));
		// The filled part scales the 272-pixel track, so progress 0.5 fills 136 pixels.
		g.fillRect(24, 96 + 8, (int)(272*progress),16);
		g.setColor(getPalette().getColor(0));
		g.drawRect(24, 96 + 8, 272,16);
	}
}
