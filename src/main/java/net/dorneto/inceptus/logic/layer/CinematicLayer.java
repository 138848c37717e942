/*
 * Plays a sequence of timed pages read as JSON by id, where each page is combined with the
 * cinematic's "defaults" to give an image, text and timings. tick moves to the next page when the
 * current page's duration has passed, and confirm or cancel skips ahead, while pause pops the
 * layer at once. setPage stores wall-clock times that alpha() turns into a fade-in and fade-out
 * opacity for the view. Moving past the last page pops the layer.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import java.util.Date;
import java.util.List;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.json.JSON;

public class CinematicLayer extends GameLayer {


	private int textCols = 36;
	
	private JSON cinematic;
	private int pageIndex;
	
	private Picture image;
	private String  text;
	private List<String> wrappedText;
	
	private long startTime, expirationTime;
	private long fullOpacityTime, startFadeTime;

	public CinematicLayer(GameEngine engine, String id) {
		super(engine);
		JSONLoader loader = Assets.getInstance().getLoader(JSONLoader.class);
		cinematic = loader.get(id);
		setPage(0);
	}
	
	private long now() { return new Date().getTime(); }

	private void setPage(int index) {
		pageIndex = index;
		JSON page = cinematic.get("defaults").overwrite(
				          cinematic.get("pages").get(index));
		image = new Pictures.Image(page.getString("image"));
		text  = page.getString("text");
		startTime = now();
		// Times are in milliseconds from setPage; with duration 4 and fadeDuration 1, the page
		// expires at start+4000, reaches full opacity at start+1000 and starts fading at
		// start+3000.
		expirationTime = startTime + (long) (page.getDouble("duration") * 1000);
		fullOpacityTime = startTime + (long)(page.getDouble("fadeDuration") * 1000);
		startFadeTime = startTime + (long) (
							(page.getDouble("duration") - 
							   page.getDouble("fadeDuration")) * 1000);
		// Placeholders are substituted before wrapping so the 36-column wrap measures the final
		// text.
		String subbed = GameDialog.substituteText(engine, text);
		wrappedText = StringUtil.wrapWords(subbed, textCols);
	}
	
	private void nextPage() {
		// On the last page there is no next index, so the layer leaves instead of calling setPage.
		if (pageIndex+1 >= cinematic.get("pages").size())
			engine.popLayer(this);
		else
			setPage(pageIndex+1);
	}

	@Override
	public void tick() {
		super.tick();
		if (now() >= expirationTime) {
			nextPage();
		}
	}

	public boolean isBackgroundFilled() {
		return cinematic.getBoolean("fillBackground", false);
	}

	public Picture getImage() {
		return image;
	}

	public List<String> getText() {
		return wrappedText;
	}

	/**
	 * In the example timings, 500 ms in gives 0.5 while fading in and 3500 ms in gives 1 -
	 * 500/1000 = 0.5; the fade-out test comes first, so it wins if the two fades overlap.
	 */
	public double alpha() {
		long now = now();
		if (now >= startFadeTime) 
			return 1.0 - (0.0 + now - startFadeTime)/(expirationTime - startFadeTime);
		else if (now < fullOpacityTime) 
			return (0.0 + now - startTime)/(fullOpacityTime - startTime);
		else
			return 1.0;
	}
	
	@Override
	public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> view) {
		return factory.makeCinematicLayerView(view, this);
	}

	@Override
	public boolean onKeyDown(Key k) {
		if (k.isPause()) { engine.popLayer(this); return true; }
		else if (k.isConfirm() || k.isCancel()) { nextPage(); return true; }
		else return false;
	}
	
}
