/*
 * Produces a map by deserializing a saved one from a text resource instead of generating content.
 * setBlueprint must run first to set the resource path. newObj loads that resource and passes it
 * through the engine's save system, and generateMainImpl does nothing because the loaded map is
 * already complete.
 */
package net.dorneto.inceptus.generator.mapgen;

import assets.Assets;

import java.util.Random;

import net.dorneto.assets.TextLoader;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.generator.util.Blueprint;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.json.JSON;

public class SerialMapGenerator extends BlankMapGenerator {

    protected SerialParams params;
    protected JSON config;
    protected GameEngine engine;
    
    public static class SerialParams extends Blueprint {
        public String res;
        
        @Override
        protected String[] expectedKeys() {
            return new String[] { "res" };
        }
        
        @Override
        public void fromJSON(JSON json) {
            setBlueprintJSON(json);
            res = getString("res");
        }
    }
    
    public SerialMapGenerator(Random rand, GameEngine engine) {
        super(rand);
        this.engine = engine;
    }
    
    @Override
    public void setBlueprint(JSON blueprint) {
        params = new SerialParams();
        params.fromJSON(blueprint);
    }
    
    @Override
    protected void generateMainImpl(GameMap map) {
    }
    
    @Override
    protected GameMap newObj(String id) {
        // params.res is read here, so calling this before setBlueprint throws
        // NullPointerException.
        String s = Assets.getInstance().getLoader(TextLoader.class).get(params.res);
        GameMap map = (GameMap)engine.getSaveSystem().deserialize(s);
        // The stored map must carry the requested id; a mismatch throws rather than returning a
        // map under another id.
        if (!map.id.equals(id))
            throw new RuntimeException("ID of serialized map doesn't match");
        return map;
    }
    
    public static void putBlueprint(IWorld world, String id, String res) {
        deferBlueprint(id, res).apply(world);
    }
    
    /**
     * Seed 0 and the SERIAL type, with res as the only key SerialParams reads.
     */
    public static DeferredBlueprint deferBlueprint(String id, String res) {
        JSON json = JSON.object("res",res);
        return new DeferredBlueprint(0, id, "SERIAL", json);        
    }
    
}
