/*
 * Shows a progress indicator with a label and pulls its value from an IProgressProvider. Each
 * tick, the layer removes itself once the provider reports that it is complete, unless a subclass
 * turns auto-remove off. The two nested providers give a fixed zero value or a value pushed in
 * through IProgressListener.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.IProgressListener;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public class ProgressLayer extends GameLayer {

    private String label;
    protected IProgressProvider progress;
    public interface IProgressProvider {
        boolean isComplete();
        double getProgress();
    }

    public static class NoProgress implements IProgressProvider {
        /**
         * Never completes, so a layer built with it stays until something else pops it.
         */
        @Override public boolean isComplete() { return false; }
        @Override public double getProgress() { return 0.0; }
    }

    public static class ListeningProvider implements
            IProgressProvider, IProgressListener {

        private double p = 0;

        @Override
        public boolean isComplete() {
            // Completion needs progress to be exactly 1.0; a value just under it, or over it,
            // leaves the layer open.
            return p == 1.0;
        }

        @Override
        public double getProgress() {
            return p;
        }

        @Override
        public void progress(double p) {
            this.p = p;
        }
    }

    protected boolean showBox;

    public ProgressLayer(GameEngine engine, String label,
            IProgressProvider progress) {
        super(engine);
        // The box is on by default, but isShowBox() still holds it back for the first second.
        showBox = true;
        this.label = label;
        this.progress = progress;
    }

    public boolean isShowBox() {
        if (!showBox)
            return false;
        // Hides the box until one second after the layer started, so quick operations show no box.
        return getTimeElapsed() >= 1.0;
    }

    public boolean hasBackground() {
        return true;
    }

    public void setShowBox(boolean showBox) {
        this.showBox = showBox;
    }

    protected boolean isAutoRemove() {
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        // Polled every tick; the pop happens on the first tick that sees completion.
        if (isAutoRemove() && progress.isComplete())
            engine.popLayer(this);
    }

    public double getProgress() {
        return progress.getProgress();
    }
    public String getLabel() {
        return label;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory viewFactory,
            ILayerView<?> back) {
        return viewFactory.makeProgressLayerView(back, this);
    }

    public String getName() {
        return null;
    }
}
