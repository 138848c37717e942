/*
 * Holds a working set of scenes by id and is fed by listening to another persist. Scenes are kept
 * directly here, while map lookups go to the parent. update refreshes only scenes already held and
 * blocks or mobs whose scene is held. Each scene put here is reported to this layer's own
 * listeners as a change.
 */
package net.dorneto.inceptus.persist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.util.IdUtils;

public class ActiveScenePersist extends Persist {

    private static final long serialVersionUID = 1L;

    protected Map<String, Scene> scenes;

    public ActiveScenePersist(Persist persist) {
        super(persist.getWorld());

        scenes = new HashMap<String, Scene>();
        if (persist != null)
            listenTo(persist);
    }

    @Override
    public GameMap getMap(String mapId) {
        // Parent is set only through listenTo.
        if (parent == null)
            return null;
        else
            return parent.getMap(mapId);
    }

    @Override
    public Scene getScene(String sceneId) {
        return scenes.get(sceneId);
    }

    public Collection<Scene> getScenes() {
        // Returns a copy, so callers can iterate while scenes are added or removed.
        return new ArrayList<Scene>(scenes.values());
    }

    public void removeScene(String id) {
        scenes.remove(id);
    }

    public void clearScenes() {
        scenes.clear();
    }

    @Override
    public void put(GameObject obj) {
        if ("scene".equals(IdUtils.getIdType(obj.id))) {
            scenes.put(obj.id, (Scene)obj);
            obj.setParent(this);
            descendantChanged(obj);
        }
        else
            super.put(obj);
    }

    @Override
    public void update(GameObject obj)
    {
        String idType = IdUtils.getIdType(obj.id);
        if ("scene".equals(idType)) {
            if (scenes.containsKey(obj.id))
                put(obj);
        }
        else if ("block".equals(idType) || "mob".equals(idType)) {
            // Blocks and mobs go through Persist.put into the held scene.
            if (scenes.containsKey(IdUtils.parentSceneId(obj.id)))
                put(obj);
        }
    }
}
