/*
 * Runs a fade from an initial pindx toward a target pindx over a duration in seconds, giving
 * progress as a 0..1 fraction and popping itself once the duration has passed. It is an overlay by
 * default, which through GameLayer also means it does not handle unfocus.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public class FadeLayer extends GameLayer {

	public static double DEFAULT_FADE_DURATION = 1.0;

	private double duration;
	private int initialPindx, targetPindx;
	private boolean overlay;
	
	public FadeLayer(GameEngine engine, int initialPindx) {
		// The single-pindx form fades toward 0x333 over DEFAULT_FADE_DURATION seconds.
		this(engine, initialPindx, 0x333, DEFAULT_FADE_DURATION);
	}
	public FadeLayer(GameEngine engine, int initialPindx, int targetPindx, double duration) {
		super(engine);
		this.initialPindx = initialPindx;
		this.targetPindx = targetPindx;
		this.duration = duration;
		overlay = true;
	}
	
	public void setOverlay(boolean o) { overlay = o; }
	
	public int getInitialPindx() { return initialPindx; }
	public int getTargetPindx() { return targetPindx; }

	@Override
	public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> view) {
		return factory.makeFadeLayerView(view, this);
	}
	
	public double fadeAmount() {
		// With duration 1.0 and 0.25 s elapsed this gives 0.25, and it is capped at 1 after the
		// end.
		return Math.min(getTimeElapsed() / duration, 1.0);
	}
	
	public boolean fadeComplete() {
		return getTimeElapsed() > duration;
	}
	
	@Override
	public boolean isOverlay() { return overlay; }
	
	@Override
	public void tick() {
		super.tick();
		if (fadeComplete())
			engine.popLayer(this);
	}
	
}
