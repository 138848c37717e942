/*
 * Keeps game maps by id and can load missing ones lazily from a save file. getMap looks in memory
 * first. If restore has set a save file and the subclass gives a save id, it reads the entry
 * "saveId:mapId", records load progress in mapLoadProgress, and registers the result through put.
 * put and update route ids by type: maps stay here, scenes go into their parent map, and anything
 * else falls through to Persist. save writes every map under those same keys and then calls
 * saveExtra. flushMap writes one map back and evicts it, so the next getMap reloads it.
 */
package net.dorneto.inceptus.persist;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.util.IProgressListener;
import net.dorneto.inceptus.util.IdUtils;

public abstract class AbstractMapPersist extends Persist {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by the full id, including the "map:" prefix.
     */
    protected Map<String, GameMap> maps;
    /**
     * Every access is synchronized on this map itself. Entries are added when a load starts and
     * are never removed here.
     */
    protected Map<String, Double> mapLoadProgress;

    protected HashSet<String> keepAliveMaps;

    /**
     * Set only by restore. Until then getMap finds only maps already in memory.
     */
    private transient ISaveFile saveFile;

    public AbstractMapPersist(IWorld world) {
        super(world);
        maps = new HashMap<String, GameMap>();
        mapLoadProgress = new HashMap<String, Double>();
    }

    @Override
    public GameMap getMap(final String id) {
        // A one-element array, so the anonymous action can hand its result back through a captured
        // final local.
        final GameMap map[] = new GameMap[] {
                maps.get(id)
        };
        if (map[0] == null && saveFile != null && saveId() != null) {
            // The save file read runs inside a privileged block, under the permissions of this
            // code.
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    if (saveFile.has(saveId() + ":" + id)) {
                        synchronized (mapLoadProgress) {
                            mapLoadProgress.put(id, 0.0);
                        }
                        map[0] = (GameMap) saveFile.get(saveId() + ":" + id,
                                new IProgressListener() {
                                    @Override
                                    public void progress(double amount) {
                                        synchronized (mapLoadProgress) {
                                            mapLoadProgress.put(id, amount);
                                        }
                                    }
                                });
                    }
                    return null;
                }
            });
            // Registering the loaded map also sets its parent, and later calls find it in memory
            // without another read.
            if (map[0] != null)
                put(map[0]);
        }
        return map[0];
    }

    public HashSet<String> getKeepAliveMapIds() {
        // Defers to the parent when it is also a map persist, so stacked layers share the topmost
        // set. The set is created lazily.
        if (parent != null && parent instanceof AbstractMapPersist)
            return ((AbstractMapPersist)parent).getKeepAliveMapIds();
        else {
            if (keepAliveMaps == null) {
                keepAliveMaps = new HashSet<String>();
            }
            return keepAliveMaps;
        }
    }

    /**
     * Returns the last recorded progress once a load has started, 1 for a map held here with no
     * recorded load, and null for an unknown id.
     */
    public Double getMapLoadProgress(String key)
    {
        synchronized (mapLoadProgress) {
            if (mapLoadProgress.containsKey(key)) {
                return mapLoadProgress.get(key);
            } else if (maps.containsKey(key)) {
                return 1.;
            } else {
                return null;
            }
        }
    }

    public Collection<GameMap> getMaps() {
        // Returns a live view of the maps, not a copy.
        return maps.values();
    }

    @Override
    public Scene getScene(String id)
    {
        String idType = IdUtils.getIdType(id);
        String idBody = IdUtils.stripIdType(id);
        assert "scene".equals(idType);
        // The owning map id is built from the head of the scene id's body, and that map may be
        // loaded from the save file here.
        GameMap map = getMap("map:" + IdUtils.idHead(idBody));
        if (map == null)
            return null;
        return map.getScene(id);
    }

    @Override
    public void put(GameObject obj) {
        String idType = IdUtils.getIdType(obj.id);
        String idBody = IdUtils.stripIdType(obj.id);
        if ("map".equals(idType)) {
            maps.put(obj.id, (GameMap)obj);
            obj.setParent(this);
        }
        else if ("scene".equals(idType)) {
            GameMap map = getMap("map:" + IdUtils.idHead(idBody));
            // The scene is set only when a different instance is held.
            if (map.getScene(obj.id) != obj)
                map.setScene(obj.id, (Scene)obj);
        }
        else {
            super.put(obj);
        }
    }

    @Override
    public void remove(String id) {
        if ("map".equals(IdUtils.getIdType(id)))
            maps.remove(id);
        else {
            super.remove(id);
        }
    }

    @Override
    public void update(GameObject obj)
    {
        String idType = IdUtils.getIdType(obj.id);
        if ("map".equals(idType)) {
            // Only maps already held here, or objects whose map is held, are refreshed. Changes
            // for other maps are ignored, and so are other id types.
            if (maps.containsKey(obj.id))
                put(obj);
        }
        else if ("scene".equals(idType) || "block".equals(idType) || "mob".equals(idType)) {
            if (maps.containsKey(IdUtils.parentMapId(obj.id)))
                put(obj);
        }
    }

    /**
     * Null turns off restore, save and lazy loading. Subclasses return a key to enable them.
     */
    public String saveId() {
        return null;
    }

    protected void restoreExtra(ISaveFile save) {}
    protected void saveExtra(ISaveFile save) {}

    /**
     * Only remembers the save file and restores extras when the saveId entry exists. Maps are read
     * later, one by one, on demand.
     */
    public void restore(ISaveFile save) {
        if (saveId() == null)
            throw new UnsupportedOperationException();
        saveFile = save;
        if (save.has(saveId())) {
            restoreExtra(save);
        }
    }

    /**
     * Progress is split into maps.size()+1 equal slices. With three maps each slice is 0.25, and
     * 0.75 has been reported when the loop ends.
     */
    public void save(ISaveFile save, IProgressListener prog) {
        if (saveId() == null)
            throw new UnsupportedOperationException();
        if (prog != null) prog.progress(0);
        int i = 0;
        for (GameMap map : maps.values()) {
            save.put(saveId() + ":" + map.id, map,
                    IProgressListener.Wrapper.create(prog,
                            i/(double)(maps.size()+1), 1/(double)(maps.size()+1)));
            i++;
            if (prog != null) prog.progress(i/(double)(maps.size()+1));
        }
        saveExtra(save);
    }

    /**
     * Writes to the save file set by restore, then drops the map from memory.
     */
    public void flushMap(String mapId) {
        if (maps.containsKey(mapId)) {
            saveFile.put(saveId() + ":" + mapId, maps.get(mapId));
            maps.remove(mapId);
        }
    }
}
