/*
 * A progress layer that listens to a part generator, pausing the play timer while it exists and
 * resuming it on removal. The method, name and progress callbacks each store their value and make
 * the box visible; progress passes through a FakeProgress, which is also the object held in the
 * inherited progress field.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.util.FakeProgress;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public class GeneratorLayer extends ProgressLayer
                            implements PartGenerator.IGenListener {
    protected PartGenerator<?> baseGenerator;
    protected PartGenerator.IGenerationMethod generationMethod;
    protected String name;
    protected FakeProgress fakeProgress;
    
    public GeneratorLayer(GameEngine engine, PartGenerator<?> baseGenerator) {
        super(engine, "Generating", null);
        // One object in both fields, so values sent to fakeProgress are what the inherited
        // progress field reports.
        this.progress = this.fakeProgress = new FakeProgress();
        this.baseGenerator = baseGenerator;
        baseGenerator.addListener(this);
        engine.getPlayTimer().pause();
    }
    
    @Override
    public void onRemoved() {
        super.onRemoved();
        // Pairs with the pause in the constructor; super runs first so any follower is pushed
        // before the timer resumes.
        engine.getPlayTimer().resume();
    }
    
    public PartGenerator<?> getBaseGenerator() {
        return baseGenerator;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> view) {
        return factory.makeGeneratorLayerView(view, this);
    }

    @Override
    public void methodChange(PartGenerator.IGenerationMethod m) {
        generationMethod = m;
        setShowBox(true);
    }
    public PartGenerator.IGenerationMethod getGenerationMethod() {
        return generationMethod;
    }
    
    @Override
    public void nameChange(String s) {
        name = s;
        setShowBox(true);
    }
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void progress(double progress) {
        fakeProgress.progress(progress);
        setShowBox(true);
    }
    
    @Override
    public boolean isShowBox() {
        return showBox;
    }
    
    @Override
    public boolean onKeyDown(Key k) {
        if (super.onKeyDown(k))
            return true;
        else if (k == Key.DEBUG) {
            setShowBox(!isShowBox());
            return true;
        }
        else
            return false;
    }
    
    @Override
    protected boolean isAutoRemove() {
        return false;
    }
    
    @Override
    public String getMusic() { return "silence"; }

}
