/*
 * Holds a pindx value for its view and pops itself from the engine once its elapsed seconds exceed
 * a duration.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public class BlackLayer extends GameLayer {

	private double duration;
	private int pindx;
	
	public BlackLayer(GameEngine engine, int pindx, double duration) {
		super(engine);
		this.pindx = pindx;
		this.duration = duration;
	}
	
	public BlackLayer(GameEngine engine) {
		// A duration of -1 turns off self-removal, so the layer stays until some other caller pops
		// it.
		this(engine, 0, -1);
	}
	
	public int getPindx() { return pindx; }
	
	@Override
	public void tick() {
		super.tick();
		if (duration >= 0 &&
			getTimeElapsed() > duration)
			engine.popLayer(this);
	}

	@Override
	public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> view) {
		return factory.makeBlackLayerView(view, this);
	}	
	
}
