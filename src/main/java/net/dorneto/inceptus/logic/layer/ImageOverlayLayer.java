/*
 * An overlay layer holding a picture, fade-in and fade-out lengths, and optional text. The text is
 * passed through GameDialog substitution every time it is read, and the view comes from the
 * factory. When a duration is set, tick asks the engine to pop this layer once the elapsed time
 * exceeds it. A null duration leaves removal to other code.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.inceptus.view.Picture;

@SuppressWarnings("serial")
public class ImageOverlayLayer extends GameLayer {

    private Picture image;
    /**
     * Boxed so that null means no time limit.
     */
    private Double duration;
    private double fadeIn;
    private double fadeOut;
    private String text;
    
    public ImageOverlayLayer(GameEngine engine, Picture image,
            double duration, double fadeIn, double fadeOut) {
        super(engine);
        this.image = image;
        this.duration = duration;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }
    
    public ImageOverlayLayer(GameEngine engine, Picture image, Double duration) {
        super(engine);
        this.image = image;
        this.duration = duration;
        this.fadeIn = 0;
        // This form has no fade-in and a fade-out as long as the whole duration. For example, a
        // duration of 3 gives a fadeOut of 3, and a null duration gives 0.
        this.fadeOut = (duration != null)? duration : 0;
    }
    
    @Override
    public void tick() {
        super.tick();
        // The layer passes itself to popLayer, so it is this overlay that is targeted rather than
        // whatever sits on top.
        if(getDuration() != null && getTimeElapsed() > getDuration())
            this.engine.popLayer(this);
    }
    
    public String getText() {
        // Substitution runs on each call, so placeholders reflect the engine's current state; the
        // text stays null until setText is called.
        return GameDialog.substituteText(getEngine(), this.text);
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    @Override
    public boolean isOverlay() {
        return true;
    }

    public Picture getImage() {
        return image;
    }

    public Double getDuration() {
        return duration;
    }

    public double getFadeIn() {
        return fadeIn;
    }

    public double getFadeOut() {
        return fadeOut;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory,
            ILayerView<?> after) {
        return factory.makeImageOverlayLayerView(after, this);
    }
    
}
