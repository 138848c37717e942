/*
 * Stores world-wide persistent variables and player records, sending any object whose id type is
 * "player" to a separate map keyed by id while every other object goes to the parent class's
 * storage. The start scene, start position and heart-container getters read named variables and
 * fall back to fixed defaults when a variable is unset. Saving puts a second instance under the id
 * "WORLD" that holds the same map references, and restoring takes the maps from that entry back
 * into this instance. As a result, live state and the save-file entry share maps rather than
 * holding separate copies.
 */
package net.dorneto.inceptus.persist;

import java.util.Collection;
import java.util.HashMap;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.util.IdUtils;

public class WorldPersist extends AbstractMapVarPersist {
    public static final String VARNAME_START_SCENE_ID = "startSceneId";
    public static final String VARNAME_START_POS = "startPos";
    public static final String VARNAME_START_HEART_CONTAINERS = "startHeartContainers";
    public static final String VARNAME_SAVE_FILE_VERSION = "saveFileVersion";

    private static final long serialVersionUID = 1L;

    protected HashMap<String, PlayerData> playerData;

    public WorldPersist(IWorld w) {
        super(w);
        playerData = new HashMap<String, PlayerData>();
    }

    /**
     * Assigns references, not copies, so changes made through either instance show up in both.
     */
    private WorldPersist(WorldPersist persist) {
        super(persist.getWorld());
        playerData = persist.playerData;
        vars = persist.vars;
        keepAliveMaps = persist.keepAliveMaps;
    }

    public String getStartSceneId() {
        String id = getString(VARNAME_START_SCENE_ID);
        if (id != null) return id;
        return "scene:start:0,0";
    }

    public Vec2D getStartPos() {
        Vec2D pos = getVec2D(VARNAME_START_POS);
        if (pos != null) return pos;
        return new Vec2D(10.0, 5.0);
    }

    public int getStartHeartContainers() {
        Integer n = getInteger(VARNAME_START_HEART_CONTAINERS);
        if (n != null) return n;
        return 3;
    }

    /**
     * Accesses player data for the player in this world.
     */
    public PlayerData getPlayerData(String id) {
        return playerData.get(id);
    }

    public void putPlayerData(PlayerData p) {
        // Keyed by the record's own id, so a second record with the same id replaces the first;
        // setParent links the record back to this world.
        playerData.put(p.id, p);
        p.setParent(this);
    }

    public Collection<PlayerData> getAllPlayerData() {
        return playerData.values();
    }

    @Override
    public GameObject getObject(String id) {
        // Player ids are looked up only in playerData, so an unknown player id returns null
        // without consulting the parent storage.
        if ("player".equals(IdUtils.getIdType(id)))
            return getPlayerData(id);
        return super.getObject(id);
    }

    @Override
    public void update(GameObject obj) {
        put(obj);
    }

    @Override
    public void restoreExtra(ISaveFile src) {
        // Assumes the "WORLD" entry exists and is a WorldPersist; a missing entry gives null and
        // fails on the next line.
        WorldPersist ds = (WorldPersist) src.get(saveId());
        vars = ds.vars;
        playerData = ds.playerData;
        keepAliveMaps = ds.keepAliveMaps;
    }

    @Override
    public void saveExtra(ISaveFile dest) {
        WorldPersist ds = new WorldPersist(this);
        dest.put(saveId(), ds);
    }

    @Override
    public String saveId() {
        return "WORLD";
    }

    @Override
    public void put(GameObject obj) {
        // Any object whose id type is "player" is cast to PlayerData, so another class with such
        // an id would throw here.
        if ("player".equals(IdUtils.getIdType(obj.id)))
            putPlayerData((PlayerData) obj);
        else
            super.put(obj);
    }

}
