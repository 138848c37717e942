/*
 * Base for scene generators: it creates each scene as a 20-by-11 grid with the given id and leaves
 * filling it to each subclass's generateMainImpl.
 */
package net.dorneto.inceptus.generator.scenegen;

import java.util.Random;

import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.model.Scene;

public abstract class SceneGenerator extends PartGenerator<Scene> {

    public SceneGenerator(Random rand) {
        super(rand);
    }

    @Override
    protected Scene newObj(String id) {
        return new Scene(id, 20, 11);
    }

    @Override
    protected abstract void generateMainImpl(Scene scene);
}
