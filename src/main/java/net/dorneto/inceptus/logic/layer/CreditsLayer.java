/*
 * Scrolls wrapped lines from a credits text resource, raising a progress counter by one per tick
 * until a maximum based on the line count. Pause or cancel first jumps progress to that maximum,
 * and a second press once it is reached pops a layer; removing this layer restarts the engine. The
 * play timer is paused when the layer is built.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.dorneto.gameutil.StringUtil;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;

public class CreditsLayer extends EscapableGameLayer {

	public static final int PROGRESS_PER_LINE = 16;
	public static final int TEXT_COLS = 26;

	protected int progress;
	protected String[] lines;
	protected IPindxed color = Pindxed.REVERSE;

	public CreditsLayer(GameEngine engine) {
		super(engine);
		progress = 0;
		lines = CreditsLayer.readCredits();
		engine.getPlayTimer().pause();
	}

	@Override
	public void onRemoved() {
		super.onRemoved();
		engine.restart(true);
	}

	public void setColor(IPindxed color) {
		this.color = color;
	}

	public IPindxed getColor() {
		return color;
	}

	public String[] getLines() {
		return lines;
	}

	/**
	 * Subtracts three lines' worth so the first 48 ticks report 0 as a lead-in; with 10 lines the
	 * maximum is 9*16+48 = 192 and the reported value runs from 0 to 144.
	 */
	public int getProgress() {
		return Math.max(0, Math.min(progress, getMaxProgress()) - 3*PROGRESS_PER_LINE);
	}

	public int getMaxProgress() {
		return (getLines().length-1) * PROGRESS_PER_LINE + 3*PROGRESS_PER_LINE;
	}

	@Override
	public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> view) {
		return factory.makeCreditsLayerView(view, this);
	}

	@Override
	public boolean onKeyDown(Key key) {
		if      (key.isPause() || key.isCancel()) {
			// The first press only skips the scroll to its end; leaving takes a further press.
			if (progress >= getMaxProgress())
				engine.popLayer();
			else
				progress = getMaxProgress();
			return true;
		}
		else
			return super.onKeyDown(key);
	}

	public static final String[]	readCredits() {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				Assets.getResourceAsStream("/data/credits.txt")));
		String line;
		StringBuilder b = new StringBuilder();
		try {
			while ((line = br.readLine()) != null)
				b.append(line).append('\n');
		} catch (IOException e) {
			e.printStackTrace();
			// On a read failure the error text is appended after any lines already read, so the
			// credits show it instead of failing.
			b.append("ERROR\nUnable to read credits.txt");
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Wrapping happens after joining, so line breaks from the file and 26-column wraps both
		// become separate entries.
		return StringUtil.wrapWords(b.toString(), TEXT_COLS).
				toArray(new String[0]);
	}

	@Override
	public void tick() {
		super.tick();
		// Progress stops at the maximum, which is what lets the key handler detect the end.
		if (progress < getMaxProgress())
			++progress;
	}

	@Override
	public String getMusic() {
		return "credits"; 
	}

}
