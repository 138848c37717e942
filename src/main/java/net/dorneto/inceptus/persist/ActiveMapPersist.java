/*
 * A map layer fed by a quest persist. listenTo makes the quest its parent, so cloned maps and
 * objects arrive here as the quest adds or changes them.
 */
package net.dorneto.inceptus.persist;

import java.util.Collection;

import net.dorneto.inceptus.model.GameMap;

public class ActiveMapPersist extends AbstractMapPersist {

    private static final long serialVersionUID = 1L;

    public QuestPersist questPersist;

    public ActiveMapPersist(QuestPersist questPersist) {
        super(questPersist.getWorld());
        this.questPersist = questPersist;
        listenTo(questPersist);
    }

    /**
     * Drops the map from memory without writing it anywhere.
     */
    public void removeMap(String mapId) {
        maps.remove(mapId);
    }

    @Override
    public Collection<GameMap> getMaps() {
        return super.getMaps();
    }
}
