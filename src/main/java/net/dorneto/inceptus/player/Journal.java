/*
 * Records which quests the player has started and completed, while titles, descriptions and scenes
 * come from /data/quests.json. Quest is an inner class, so each instance reads and changes the
 * enclosing journal's startedQuests list and completedQuests set. A quest moves from started to
 * completed, and every change of state calls parent.changed().
 */
package net.dorneto.inceptus.player;

import assets.Assets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.json.JSON;

/**
 * The log of what quests the player has started and finished.
 * 
 * The actual quest data is driven by the quests.json configuration file.
 */
public class Journal implements Serializable {
    private static final long serialVersionUID = 1L;

    public class Quest {
        private String id;
        private JSON config;

        public Quest(String id) {
            this.id = id;
            // The quest's config entry is looked up once, when the Quest is created.
            config = getConfig().get(id);
        }

        public String id() {
            return id;
        }

        public String getTitle() {
            return config.getString("title");
        }

        public String getDescription() {
            return config.getString("description");
        }

        public String getSceneId() {
            String scenePrefix = config.optString("sceneId");
            if (scenePrefix == null)
                return null;
            else
                return scenePrefix.replace("*",
                        parent.getCurrentNormalizedWorldName());
        }

        public boolean isStarted() {
            // A completed quest also counts as started.
            return startedQuests.contains(id) ||
                    completedQuests.contains(id);
        }

        public boolean isInProgress() {
            return startedQuests.contains(id);
        }

        public boolean isComplete() {
            return completedQuests.contains(id);
        }

        public void start() {
            // Because isStarted includes completed quests, a completed quest cannot be restarted,
            // and the list never holds the same id twice.
            if (isStarted()) return;
            startedQuests.add(id);
            parent.changed();
        }

        public void complete() {
            if (isComplete()) return;
            // Completing a quest that was never started still works, since the remove then does
            // nothing.
            startedQuests.remove(id);
            completedQuests.add(id);
            parent.changed();
        }
    }

    private PlayerData parent;
    private List<String> startedQuests;
    private HashSet<String> completedQuests;

    public Journal(PlayerData parent) {
        this.parent = parent;
        startedQuests = new ArrayList<String>();
        completedQuests = new HashSet<String>();
    }

    private JSON getConfig() {
        return Assets.getInstance().getLoader(JSONLoader.class)
                .get("/data/quests.json");
    }

    public void reset() {
        startedQuests.clear();
        completedQuests.clear();
        parent.changed();
    }

    public Quest getQuest(String id) {
        // Returns null for ids that have no entry in the config.
        if (getConfig().has(id))
            return new Quest(id);
        else
            return null;
    }

    public List<Quest> getAllQuests() {
        List<Quest> quests = new ArrayList<Journal.Quest>();
        for (String id : getConfig().keySet()) {
            // Every id here comes from the config, so no entry in the list is null.
            quests.add(getQuest(id));
        }
        return quests;
    }

    public List<Quest> getActiveQuests() {
        // Keeps the order in which quests were started; a started id that has since left the
        // config maps to null.
        return CollectionUtil.mapped(startedQuests, new UnaryFunction<Quest, String>() {
            @Override
            public Quest run(String id) {
                return getQuest(id);
            }
        });
    }
}
