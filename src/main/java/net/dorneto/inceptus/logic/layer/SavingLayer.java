/*
 * Progress layer labelled "Saving" whose value is pushed in through the listener returned by
 * getListener().
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.IProgressListener;

public class SavingLayer extends ProgressLayer {

    public SavingLayer(GameEngine engine) {
        super(engine, "Saving", new ListeningProvider());
    }

    public IProgressListener getListener() {
        // The cast is valid because the constructor always passes a ListeningProvider.
        return (ListeningProvider)progress;
    }

    @Override
    public boolean isShowBox() {
        // Unlike the base class, the box shows from the first frame.
        return true;
    }

}
