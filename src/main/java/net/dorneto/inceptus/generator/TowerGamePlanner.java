/*
 * Plans a tower of levels by giving each level four item slots, a boss and a theme, all driven by
 * a JSON config. createLevels builds fresh Level objects and runs fill, setTheme and
 * checkConstraints in that order. When checkConstraints throws RetryException, createLevels
 * discards the plan and builds a new one. fill deals items from per-lane shuffled pools through
 * the Lane interface, where ItemLane reads the planner's config and equipSkips set. setTheme
 * applies item-driven theme requirements before dealing the remaining themes from a shuffled deck.
 * checkConstraints replays the plan in level order against the player's starting items to confirm
 * each item requirement is met before it is needed.
 */
package net.dorneto.inceptus.generator;

import assets.Assets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.generator.dungeon.Theme;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.json.JSON;

public class TowerGamePlanner {
    /**
     * Each constant's code is its slot index in Level.items, so the codes must stay distinct and
     * within 0 to 3 to fit that length-4 array.
     */
    enum ItemKind {
        PRIZE(0), KEY(1), BONUS(2), HIDDEN(3);
        public final int code;
        private ItemKind(int code) {
            this.code = code;
        }
    }
    
    public static class Level {
        /**
         * Indexed by ItemKind.code; a null slot means the level has no item of that kind.
         */
        public GameItem[] items = new GameItem[4];
        public String boss;
        public Biome theme;
        
        public GameItem prize() {
            return items[ItemKind.PRIZE.code];
        }
        public GameItem itemKey() {
            return items[ItemKind.KEY.code];
        }
        public GameItem bonusItem() {
            return items[ItemKind.BONUS.code];
        }
        public GameItem hiddenItem() {
            return items[ItemKind.HIDDEN.code];
        }
        /**
         * Writes items as a four-entry array in slot order, using null for empty slots so
         * positions survive the round trip through fromJSON. theme must be set, since its id is
         * read unconditionally.
         */
        public JSON toJSON() {
            JSON j = JSON.object("boss", boss, "theme", theme.id());
            JSON a = JSON.array();
            for (GameItem item: items)
                a = a.add(item != null ? new JSON(item.id()) : null);
            j = j.put("items", a);
            return j;
        }
        /**
         * Reads back what toJSON writes: a slot whose entry is missing or not a string stays null,
         * and item ids are turned into fresh items through ItemRegistry.
         */
        public static Level fromJSON(JSON j) {
            Level lev = new Level();
            lev.boss = j.getString("boss");
            lev.theme = Theme.fromName(j.getString("theme"));
            for (int i = 0; i < lev.items.length; ++i) {
                JSON item = j.get("items").get(i);
                if (item != null && item.isString())
                    lev.items[i] = ItemRegistry.generate(item.asString());
            }
            return lev;
        }
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("    boss: ").append(boss).append('\n');
            str.append("    theme: ").append(theme != null ? theme.id() : "null").append('\n');
            str.append("    prize: ").append(prize() != null ? prize().id() : "null").append('\n');
            str.append("    itemKey: ").append(itemKey() != null ? itemKey().id() : "null").append('\n');
            str.append("    bonusItem: ").append(bonusItem() != null ? bonusItem().id() : "null").append('\n');
            str.append("    hiddenItem: ").append(hiddenItem() != null ? hiddenItem().id() : "null").append('\n');
            return str.toString();
        }
    }
    
    /**
     * Thrown by checkConstraints to signal that a plan broke a rule and createLevels should build
     * a new one.
     */
    private static class RetryException extends Exception {
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Abstracts one per-level slot so fill, setTheme and checkConstraints can treat every slot the
     * same way. get and set address the slot, the requirement methods read config keyed by the
     * slot's current value, and getOutOfValuesBehavior tells fill what to do when the pool
     * empties.
     */
    private interface Lane<T> {
        T get(Level l);
        String getItemGainedId(Level l);
        void set(Level l, T val);
        GameItem getItemRequirement(Level l);
        String getThemeRequirement(Level l);
        T getFixedValue(int levelIndex);
        T[] getValidValues();
        OutOfValuesBehavior getOutOfValuesBehavior();
    }

    enum OutOfValuesBehavior {
        NULL, ERROR
    }
    
    /**
     * Non-static so it can read the planner's config, equipSkips and valid-value arrays.
     */
    public class ItemLane implements Lane<GameItem> {
        private ItemKind itemKind;
        public ItemLane(ItemKind kind) {
            itemKind = kind;
        }
        @Override
        public GameItem get(Level l) {
            return l.items[itemKind.code];
        }
        @Override
        public String getItemGainedId(Level l) {
            return this.get(l) != null ? this.get(l).id() : null;
        }
        @Override
        public void set(Level l, GameItem val) {
            l.items[itemKind.code] = val;
        }
        @Override
        public GameItem getItemRequirement(Level l) {
            GameItem item = get(l);
            if (item == null)
                return null;
            // Looks up the item id under itemRequirements; a missing entry yields null, which
            // means no requirement.
            String req = config.get("itemRequirements").optString(item.id());
            if (req == null)
                return null;
            return ItemRegistry.generate(req);
        }
        @Override
        public String getThemeRequirement(Level l) {
            GameItem item = get(l);
            if (item == null)
                return null;
            return config.get("themeRequirements").optString(item.id());
        }
        @Override
        public GameItem getFixedValue(int levelIndex) {
            // The path is fixedElements, then the lowercased kind name such as "key", then the
            // zero-based level index as a string. A missing kind object falls back to an empty
            // one, so the lookup yields null.
            String itemId = config.get("fixedElements")
                                  .get(itemKind.name().toLowerCase(), JSON.object())
                                  .optString(Integer.toString(levelIndex));
            if (itemId == null)
                return null;
            // A fixed item the player is set to skip is dropped, which leaves the slot for fill to
            // deal from the pool.
            if (equipSkips.contains(itemId))
                return null;
            return ItemRegistry.generate(itemId);
        }
        public GameItem[] getUnfilteredValidValues() {
            switch (itemKind) {
            case PRIZE: return validPrizes;
            case KEY: return validKeys;
            case BONUS: return validBonuses;
            case HIDDEN: return validHiddens;
            }
            throw new RuntimeException("weird itemKind? WTF");
        }
        @Override
        public GameItem[] getValidValues() {
            // Copies the configured array into a list before removing skipped ids, so the
            // planner's own array is left untouched.
            List values = new ArrayList(Arrays.asList(
                    getUnfilteredValidValues()));
            List toRemove = new ArrayList();
            for (GameItem x: (List<GameItem>)values) {
                if (equipSkips.contains(x.id()))
                    toRemove.add(x);
            }
            values.removeAll(toRemove);
            return (GameItem[])values.toArray(new GameItem[0]);
        }
        @Override
        public OutOfValuesBehavior getOutOfValuesBehavior() {
            // PRIZE and KEY slots must be filled on every level, while BONUS and HIDDEN may stay
            // empty once their pool runs out.
            switch (itemKind) {
            case PRIZE:
            case KEY:
                return OutOfValuesBehavior.ERROR;
            case BONUS:
            case HIDDEN:
                return OutOfValuesBehavior.NULL;
            }
            throw new RuntimeException("OMGWTF weird itemKind!!1");
        }
    }
    
    private int levelCount;
    private Lane<?>[] lanes;
    private GameItem[] validPrizes, validKeys, validBonuses, validHiddens;
    /**
     * equipSkips is consulted by ItemLane when building pools and fixed values.
     */
    private Set<String> equipSkips, bossSkips;
    /**
     * Starting item ids for checkConstraints, which copies the set before adding gained items.
     */
    private Set<String> playerHas;
    /**
     * May be null, in which case pools and themes are used in config order and a failed plan is
     * not retried.
     */
    private Random rand;
    private JSON config;
    
    public TowerGamePlanner(Random rand, int levelCount, String configPath) {
        this.rand = rand;
        this.equipSkips = new LinkedHashSet<String>();
        this.bossSkips = new LinkedHashSet<String>();
        this.playerHas = new LinkedHashSet<String>();
        this.config = Assets.getInstance().getLoader(JSONLoader.class)
                    .get(configPath != null ? configPath
                                            : "/generation/towerplanning.json");
        
        // The requested count is capped at the config's levelCount; for example, asking for 8 with
        // a config limit of 6 gives 6.
        this.levelCount = Math.min(levelCount, this.config.getInt("levelCount"));
        validPrizes = readItems(this.config.get("values").get("prizes"));
        validKeys = readItems(this.config.get("values").get("keys"));
        validBonuses = readItems(this.config.get("values").get("bonusItems"));
        validHiddens = readItems(this.config.get("values").get("hiddenItems"));
        // Lane order matters. checkConstraints walks the lanes in this order within each level, so
        // a KEY requirement can be met by the same level's BONUS item. In setTheme, a later lane's
        // theme requirement overrides an earlier one.
        lanes = new Lane[] {
            new ItemLane(ItemKind.BONUS), new ItemLane(ItemKind.KEY),
            new ItemLane(ItemKind.PRIZE), new ItemLane(ItemKind.HIDDEN),
        };
    }

    private GameItem[] readItems(JSON j) {
        GameItem[] itemArray = new GameItem[j.size()];
        int i = 0;
        for (String itemId: j.iterateArray(JSON.cString))
            itemArray[i++] = ItemRegistry.generate(itemId);
        return itemArray;
    }
    
    public void setPlayerHas(Set<String> playerEquipment) {
        this.playerHas = playerEquipment;
    }

    public int getLevelCount() {
        return levelCount;
    }

    public void setLevelCount(int levelCount) {
        this.levelCount = levelCount;
    }
    
    public void addEquipSkip(String equipId) {
        // A duplicate trips the assertion only when assertions are enabled; otherwise the set
        // ignores it.
        assert !equipSkips.contains(equipId);
        equipSkips.add(equipId);
    }
    
    public void addBossSkip(String bossId) {
        assert !bossSkips.contains(bossId);
        bossSkips.add(bossId);
    }

    public Level[] createLevels() {
        int attempt = 0;
        while (true) {
            try {
                Level[] levels = new Level[levelCount];
                for (int i = 0; i < levelCount; ++i)
                    levels[i] = new Level();
                fill(levels);
                setTheme(levels);
                checkConstraints(levels);
                return levels;
            } catch (RetryException ex) {
                // Without a Random every attempt would produce the same plan, so the first failure
                // ends in a RuntimeException. With a Random, attempts continue until the counter
                // passes 200.
                if (rand == null || attempt++ > 200) {
                    throw new RuntimeException("Attempted 200 tower game plans, but none "
                            + "satisfied the constraints?", ex);
                } else {
                    continue;
                }
            }
        }
    }
    
    private void fill(Level[] levels) {
        // One mutable pool per lane, in lane order; raw List is used because lanes hold different
        // value types.
        List[] laneState = new List[lanes.length];
        for (int i = 0; i < lanes.length; ++i) {
            laneState[i] = new ArrayList(Arrays.asList(lanes[i].getValidValues()));
            if (rand != null)
                Collections.shuffle(laneState[i], rand);
        }
        
        // Fixed elements are placed first across all levels and then removed from their lane's
        // pool, so the random pass below deals from what remains.
        for (int i = 0; i < levels.length; ++i) {
            for (int j = 0; j < lanes.length; ++j) {
                Lane lane = lanes[j];
                Object val = lane.getFixedValue(i);
                if (val != null) {
                    lane.set(levels[i], val);
                    laneState[j].remove(val);
                }
            }
        }
        
        // Deals from the last level back to the first, taking each lane's item from the end of its
        // shuffled pool. A pool of 3 items over 5 levels leaves levels 0 and 1 empty for that
        // lane. That is allowed for BONUS and HIDDEN, but for PRIZE and KEY it throws a
        // RuntimeException that createLevels does not retry.
        for (int i = levels.length - 1; i >= 0; --i) {
            Level level = levels[i];
            for (int j = 0; j < lanes.length; ++j) {
                Lane lane = lanes[j];
                if (lane.get(level) == null) {
                    if (laneState[j].size() == 0) {
                        if (lane.getOutOfValuesBehavior() == TowerGamePlanner.OutOfValuesBehavior.ERROR)
                            throw new RuntimeException("Derp, ran out of values during tower gen!");
                        else
                            continue;
                    }
                    lane.set(level, laneState[j].remove(laneState[j].size() - 1));
                }
            }
        }
        
        // Every level has a key by now, since the KEY lane either filled it or threw, so the boss
        // is looked up in the bosses map by key id.
        for (Level level: levels)
            level.boss = this.config.get("bosses").getString(level.itemKey().id());
    }
    
    private void setTheme(Level[] levels) {
        // Themes work like a deck: dealt from the front of a shuffled copy, with dealt ones moved
        // to a discard pile that is reshuffled and reused when the deck empties.
        List themes = new ArrayList(config.getList(JSON.cString, "themes"));
        List thrown = new ArrayList();
        if (rand != null) Collections.shuffle(themes, rand);
        
        // Item theme requirements are applied first, lane by lane, so when several items in a
        // level demand themes the last lane in lanes order decides.
        for (Level lev: levels) {
            Lane[] tempLanes = lanes;
            for (Lane lane: tempLanes) {
                String t = lane.getThemeRequirement(lev);
                if (t != null) {
                    lev.theme = Biome.fromName(t);
                }
            }
        }
        
        for (Level lev: levels) {
            // The refill check runs before the fixed-theme skip. With 3 themes and 8 levels that
            // all need dealing, levels 0-2, 3-5 and 6-7 each draw from a freshly shuffled round.
            if (themes.size() == 0) {
                themes = thrown;
                if (rand != null) Collections.shuffle(themes, rand);
                thrown = new ArrayList();
            }
            
            if (lev.theme != null)
                continue;
            String t = (String)themes.remove(0);
            thrown.add(t);
            lev.theme = Biome.fromName(t);
        }
    }
    
    private void checkConstraints(Level[] levels) throws RetryException {
        // Works on a copy so the configured starting set is not changed; each gained item becomes
        // available to later lanes of the same level and to every later level.
        Set playerHas = new LinkedHashSet(this.playerHas);
        for (Level lev: levels) {
            for (Lane lane: lanes) {
                GameItem req = lane.getItemRequirement(lev);
                if (req != null && !playerHas.contains(req.id()))
                    throw new RetryException();
                String got = lane.getItemGainedId(lev);
                if (got != null)
                    playerHas.add(got);
            }
        }
        // The first level may not hold any item, nor a boss, listed under notFirst.
        if (levels.length > 0) {
            Level lev = levels[0];
            List notFirst = config.getList(JSON.cString, "notFirst");
            for (GameItem item: lev.items) {
                if (item != null && notFirst.contains(item.id()))
                    throw new RetryException();
            }
            if (lev.boss != null && notFirst.contains(lev.boss))
                throw new RetryException();
        }
    }
    
    /**
     * Levels are numbered from 1 in the output.
     */
    public static void dumpLevels(Level[] levels) {
        System.out.println(levels.length + " levels:");
        int i = 0;
        for (Level l: levels) {
            System.out.println("  Level " + (++i) + ":");
            System.out.println("    " + l.toString());
        }
    }
    
    public static void main(String[] args) {
        System.out.print("Random ");
        dumpLevels(new TowerGamePlanner(new java.util.Random(), 8, null).createLevels());
    }
}
