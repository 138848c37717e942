/*
 * Shows a notice layer that closes on any key press. Every key is consumed, so nothing below sees
 * the press that dismisses it.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public class SafetyLayer extends GameLayer {

    public SafetyLayer(GameEngine engine) {
        super(engine);
    }

    @Override
    public boolean onKeyDown(Key key) {
        getEngine().popLayer(this);
        return true;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory viewFactory,
            ILayerView<?> back) {
        return viewFactory.makeSafetyLayerView(back, this);
    }
}
