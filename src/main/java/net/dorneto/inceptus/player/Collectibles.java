/*
 * Counts, for each collectible kind, how many the player owns and how many have been dropped,
 * while the per-kind limit, quest giver and quest are fixed in the Kind enum. Missing map entries
 * read as zero, so every count starts at zero without any setup. The getUnowned and getUndropped
 * methods subtract the current count from the kind's max.
 */
package net.dorneto.inceptus.player;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * Encapsulates the player's ownership of and progress with the number of
 * collectible items.
 */
public class Collectibles implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        /**
         * Integer.MAX_VALUE serves as the max here, so getUnowned and getUndropped for meteors
         * stay very large.
         */
        METEOR     (Integer.MAX_VALUE, "Rupert", null,            false),
        LIBRARY_BOOK (16,              "Paige",  "find-books",    false),
        /**
         * The only kind that uses the five-argument constructor; the others get a null modulo and
         * display their raw count.
         */
        VENTRICLE  (32,                null,     null,            false,4),
        MARSHMALLOW(10,                "Paige",  "marshmallow",   true)
        ;
        public final int max;
        public final String questGiver;
        public final String quest;
        public final Integer modulo;
        public final boolean stopAfterQuestCompletion;

        private Kind(int max, String questGiver, String quest,
                boolean stopAfterQuestCompletion)
        {
            this(max, questGiver, quest, stopAfterQuestCompletion, null);
        }

        private Kind(int max, String questGiver, String quest,
                boolean stopAfterQuestCompletion, Integer modulo) {
            this.max = max;
            this.questGiver = questGiver;
            this.quest = quest;
            this.modulo = modulo;
            this.stopAfterQuestCompletion = stopAfterQuestCompletion;
        }
    };

    private Map<Kind,Integer> owned
            = new EnumMap<Collectibles.Kind, Integer>(Kind.class);
    private Map<Kind,Integer> dropped
            = new EnumMap<Collectibles.Kind, Integer>(Kind.class);

    public int getOwned(Kind kind) {
        if (owned.get(kind) == null) return 0;
        return owned.get(kind);
    }

    public int getDisplayOwned(Kind kind) {
        if (kind.modulo == null)
            return getOwned(kind);
        else
            return getOwned(kind) % kind.modulo;
    }

    public int getDropped(Kind kind) {
        if (dropped.get(kind) == null) return 0;
        return dropped.get(kind);
    }

    public void setOwned(Kind kind, int owned) {
        this.owned.put(kind, owned);
    }

    public void collect(Kind kind) {
        // Nothing checks the count against max, so once owned exceeds max, getUnowned returns a
        // negative number.
        setOwned(kind, getOwned(kind)+1);
    }

    public void drop(Kind kind) {
        // Dropped counts only ever go up here, since no setter exists for them.
        dropped.put(kind, getDropped(kind)+1);
    }

    public int getMax(Kind kind) { return kind.max; }

    public String getQuestGiver(Kind kind) { return kind.questGiver; }

    public int getUndropped(Kind kind) { return getMax(kind)-getDropped(kind); }

    public int getUnowned(Kind kind) { return getMax(kind)-getOwned(kind); }
}
