/*
 * Runs a subclass's action once, on the layer's first tick, then pops itself. It has no view, so
 * it draws nothing while on the stack.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public abstract class RunAndCloseLayer
        extends GameLayer
        implements Runnable {

    public RunAndCloseLayer(GameEngine engine) {
        super(engine);
    }

    @Override
    public abstract void run();

    @Override
    public ILayerView<?> getView(ILayerViewFactory viewFactory,
            ILayerView<?> back) {
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        run();
        // Popped right after run(), so run() executes at most once per push unless popLayer defers
        // removal.
        engine.popLayer(this);
    }
}
