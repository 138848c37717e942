/*
 * Base for layered stores of game objects whose ids carry a type such as map, scene, block or mob.
 * A layer can listen to a parent layer: the parent's add, change and remove notices become put,
 * update and remove calls here, with added and changed objects copied by SerialClone first. Blocks
 * and mobs live inside scenes, found through a scene id rebuilt from the object id. Subclasses
 * supply map and scene lookup and decide which updates they accept.
 */
package net.dorneto.inceptus.persist;

import java.util.LinkedList;
import java.util.List;

import net.dorneto.gameutil.SerialClone;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.util.IdUtils;

public abstract class Persist extends GameObject {

    private static final long serialVersionUID = 1L;

    public static interface IListener {
        void onAdd(GameObject obj);
        void onChange(GameObject obj);
        void onRemove(GameObject obj);
    }

    public static enum Kind {
        WORLD, QUEST, MAP, SCENE
    }

    /**
     * Transient and created lazily, so a deserialized layer starts with no listeners.
     */
    private transient List<IListener> listeners;
    /**
     * Set by listenTo. It is the layer whose notices this one receives.
     */
    protected transient Persist parent;
    private transient IWorld world;

    public Persist(IWorld w) {
        setWorld(w);
    }

    protected void setWorld(IWorld world) {
        this.world = world;
    }

    protected IWorld getWorld() {
        return world;
    }

    protected List<IListener> getListeners() {
        if (listeners == null)
            listeners = new LinkedList<IListener>();
        return listeners;
    }

    protected void listenTo(Persist parent)
    {
        this.parent = parent;
        // Clones keep this layer's objects apart from the parent's, so later edits here do not
        // reach the parent directly.
        parent.addListener(new IListener() {
            public void onChange(GameObject obj) {
                Persist.this.update(SerialClone.clone(obj));
            }
            public void onRemove(GameObject obj) {
                Persist.this.remove(obj.id);
            }
            public void onAdd(GameObject obj) {
                Persist.this.put(SerialClone.clone(obj));
            }
        });
    }

    public void addListener(IListener l) {
        getListeners().add(l);
    }

    public abstract GameMap getMap(String mapId);

    public abstract Scene getScene(String sceneId);

    protected Scene getParentScene(String objId) {
        String idBody = IdUtils.stripIdType(objId);
        // The scene id is "scene:" followed by idTakeN of the object's id body with count 2.
        // Callers assume that scene exists.
        return getScene("scene:" + IdUtils.idTakeN(idBody, 2));
    }

    @Override
    public long getTime() {
        return world.getTime();
    }

    public Block getBlock(String id) {
        return getParentScene(id).getBlock(id);
    }

    public Mob getMob(String id) {
        return getParentScene(id).getMob(id);
    }

    public void removeMob(String id) {
        getParentScene(id).removeMob(id);
    }

    /**
     * Only mobs can be removed at this level. Other types throw unless a subclass handles them.
     */
    public void remove(String id) {
        if ("mob".equals(IdUtils.getIdType(id)))
            removeMob(id);
        else
            throw new UnsupportedOperationException();
    }

    /**
     * Unknown id types throw.
     */
    public GameObject getObject(String id) {
        String idType = IdUtils.getIdType(id);
        if ("map".equals(idType))
            return getMap(id);
        else if ("scene".equals(idType))
            return getScene(id);
        else if ("block".equals(idType))
            return getParentScene(id).getBlock(id);
        else if ("mob".equals(idType))
            return getParentScene(id).getMob(id);
        else
            throw new RuntimeException("Unknown game object type");
    }

    public abstract void update(GameObject obj);

    public void put(GameObject obj) {
        String idType = IdUtils.getIdType(obj.id);
        if ("block".equals(idType)) {
            Scene s = getParentScene(obj.id);
            // Set only when a different instance is held, so putting the held object again changes
            // nothing.
            if (s.getBlock(obj.id) != obj)
                s.setBlock(obj.id, (Block)obj);
        } else if ("mob".equals(idType)) {
            Scene s = getParentScene(obj.id);
            if (s.getMob(obj.id) != obj)
                s.setMob(obj.id, (Mob)obj);
        } else
            assert(false);
    }

    @Override
    protected void updateChildParents()
    {
        assert(false);
    }

    @Override
    protected void descendantChanged(GameObject obj) {
        // Forwards to each listener in the order they were added.
        for (IListener l : getListeners())
            l.onChange(obj);
    }

    @Override
    protected void descendantRemoved(GameObject obj) {
        for (IListener l : getListeners())
            l.onRemove(obj);
    }

    @Override
    protected void descendantAdded(GameObject obj) {
        for (IListener l : getListeners())
            l.onAdd(obj);
    }
}
