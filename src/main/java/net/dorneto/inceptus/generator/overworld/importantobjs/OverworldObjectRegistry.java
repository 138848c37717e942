/*
 * Builds every overworld object from configuration by reflection and numbers them by registration
 * order. Entries under "dungeons" are created first and also kept in a separate list that
 * getDungeon indexes, then entries under "other" follow. Each object's id equals its index in
 * objs, which get relies on.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorneto.inceptus.util.IRegistry;
import net.dorneto.json.JSON;

public class OverworldObjectRegistry implements IRegistry<Integer, OverworldObject>, Iterable<OverworldObject> {

    protected List<OverworldObject> objs;
    protected List<OverworldObject> dungeons;

    public OverworldObjectRegistry(JSON config) {
        objs = new ArrayList<OverworldObject>();
        dungeons = new ArrayList<OverworldObject>();
        initialize(config);
    }

    /**
     * config is an array whose first element is a class name. With a second element, the first
     * public one-argument constructor found receives it; otherwise the no-argument constructor is
     * used. Any failure, including finding no such constructor, is rethrown as RuntimeException.
     */
    protected OverworldObject createObject(JSON config) {
        try {
            Class<?> clazz = Class.forName(config.getString(0));
            if (config.size() > 1) {
                for (Constructor<?> ctor: clazz.getConstructors()) {
                    if (ctor.getParameterTypes().length == 1) {
                        return (OverworldObject)ctor.newInstance(config.get(1));
                    }
                }
                throw new RuntimeException("Cannot create " + config);
            } else {
                return (OverworldObject) clazz.newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + config, e);
        }
    }

    protected void initialize(JSON config) {
        for (JSON dungeonConfig: config.get("dungeons").iterateArray()) {
            OverworldObject dungeon = createObject(dungeonConfig);
            dungeons.add(dungeon);
            register(dungeon);
        }
        for (JSON otherConfig: config.get("other").iterateArray()) {
            OverworldObject other = createObject(otherConfig);
            register(other);
        }
    }

    /**
     * lvl counts dungeons in configuration order, starting at 0.
     */
    public OverworldObject getDungeon(int lvl) {
        return dungeons.get(lvl);
    }

    /**
     * The id is the list size before adding, so it matches the object's index; a null entry gets
     * no id but still takes an index.
     */
    protected final void register(OverworldObject... procObjs) {
        for (OverworldObject o: procObjs) {
            if (o != null)
                o.setId(objs.size());
            objs.add(o);
        }
    }

    @Override
    public OverworldObject get(Integer id) {
        OverworldObject ret = objs.get(id);
        assert(ret == null || ret.id().equals(id));
        return ret;
    }

    @Override
    public Iterator<OverworldObject> iterator() {
        return objs.iterator();
    }

}
