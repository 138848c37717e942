/*
 * Quest-level maps and variables over a world persist. A map missing from the quest is cloned from
 * the world on first access and kept here, so quest changes stay local, while the quest also
 * listens to the world for updates. save writes maps under keys such as "QUEST:map:..." and stores
 * the variables as a stripped QuestPersist copy under "QUEST", which restore reads back.
 */
package net.dorneto.inceptus.persist;

import net.dorneto.gameutil.SerialClone;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.save.ISaveFile;

public class QuestPersist extends AbstractMapVarPersist {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after deserialization until setWorldPersist is called.
     */
    public transient WorldPersist worldPersist;

    public QuestPersist(WorldPersist worldPersist) {
        super(worldPersist.getWorld());
        this.worldPersist = worldPersist;
        listenTo(worldPersist);
    }

    /**
     * Copies only the world persist and the vars map reference. No maps or listeners are carried,
     * so the saved object holds just the variables.
     */
    private QuestPersist(QuestPersist other)
    {
        super(other.getWorld());
        worldPersist = other.worldPersist;
        vars = other.vars;
    }

    public void setWorldPersist(WorldPersist worldPersist) {
        this.worldPersist = worldPersist;
    }

    @Override
    public GameMap getMap(String id) {
        // This may already load the map from the save file before the world is consulted.
        GameMap map = super.getMap(id);
        if (map == null) {
            // map is not present in this quest; try the world persist.
            GameMap worldVersion = worldPersist.getMap(id);
            if (worldVersion == null)
                return null;
            else {
                // clone the map from world persist and store it here,
                // so changes are stored in this quest only
                map = SerialClone.clone(worldVersion);
                put(map);
                return map;
            }
        } else
            return map;
    }

    @Override
    public void restoreExtra(ISaveFile save)
    {
        QuestPersist questPersist = (QuestPersist) save.get(saveId());
        // Replaces the whole vars map with the saved one.
        vars = questPersist.vars;
    }

    @Override
    public void saveExtra(ISaveFile save)
    {
        QuestPersist questPersist = new QuestPersist(this);
        save.put(saveId(), questPersist);
    }

    @Override
    public String saveId() {
        return "QUEST";
    }
}
