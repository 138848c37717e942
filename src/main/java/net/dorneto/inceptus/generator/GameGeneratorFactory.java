/*
 * Builds game generators from one generator's JSON config: the "generator" key names a class
 * fetched through the script loader, which needs a public constructor taking (JSON, IObserver).
 * Options are applied after construction; the one-argument form applies an empty list.
 */
package net.dorneto.inceptus.generator;

import assets.Assets;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.assets.AssetException;
import net.dorneto.inceptus.scripting.ScriptLoader;
import net.dorneto.json.JSON;

public class GameGeneratorFactory {

    private JSON config;
    public GameGeneratorFactory(JSON config) {
        this.config = config;
    }

    public IGameGenerator createGenerator(IGameGenerator.IObserver observer, List<String> options) {
        Class<?> genClass = Assets.getInstance()
                .getLoader(ScriptLoader.class).get(config.getString("generator"));
        IGameGenerator generator = null;
        try {
            generator = (IGameGenerator) genClass.getConstructor(JSON.class, IGameGenerator.IObserver.class)
                    .newInstance(config,observer);
        } catch (Exception e) {
            // Any failure, including a missing constructor, one that throws, or a class that is
            // not an IGameGenerator, is rethrown as AssetException.
            throw new AssetException(e);
        }
        generator.setOptions(options);
        return generator;
    }

    public IGameGenerator createGenerator(IGameGenerator.IObserver observer) {
        return createGenerator(observer, new ArrayList<String>(0));
    }
}
