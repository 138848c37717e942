/*
 * A world layer for a local game. The constructor first resets the engine's play timer to the play
 * time stored in the save's metadata. It then builds a LocalWorld on a new thread and hands it to
 * setWorld when it is ready, so the world is absent until then. A second constructor takes the
 * generator named in the game configuration.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.LocalWorld;
import net.dorneto.inceptus.generator.GameGeneratorRegistry;
import net.dorneto.inceptus.generator.IGameGenerator;
import net.dorneto.inceptus.save.ISaveFile;

@SuppressWarnings("serial")
public class LocalWorldLayer extends WorldLayer {
    
    public LocalWorldLayer(final GameEngine engine, final ISaveFile save,
        final boolean permadeath, final IGameGenerator generator)
    {
        super(engine);
        
        engine.getPlayTimer().reset();
        engine.getPlayTimer().setTime(save.getMeta().playTime);
        
        // the world is built in the background and set when ready
        Thread workerThread = new Thread("LocalWorldLayer Thread") {
            @Override public void run() {
                // This runs on the worker thread, so setWorld is called from that thread and not
                // from the constructor's caller.
                LocalWorld world = new LocalWorld(engine, save, generator);
                // The world's permadeath is only turned on here, never turned off.
                if(permadeath) world.setPermadeath(true);
                setWorld(world);
            }
        };
        workerThread.start();
    }
    
    public LocalWorldLayer(final GameEngine engine, final ISaveFile save,
        final boolean permadeath)
    {
        this(engine, save, permadeath, defaultGenerator(engine));
    }
    
    /**
     * Looks up the registry entry named by the configured generator id and builds a generator from
     * the configured options. An unknown id fails at this lookup.
     */
    public static IGameGenerator defaultGenerator(GameEngine engine) {
        GameConfig config = engine.getConfig();
        return Assets.getInstance().getRegistry(GameGeneratorRegistry.class).
            get(config.getGen()).createGenerator(engine, config.getGenOptions());
    }
    
}
