/*
 * Defines challenge game modes loaded from a bundled JSON resource and turns a chosen challenge
 * into launch arguments. values() reads /data/challenges.json once into a static array and records
 * the entries whose ids match its primary and secondary fields. Every lookup, getPrimary,
 * getSecondary and createRuleset goes through that array. createRuleset can merge this challenge's
 * options and exgen rules with those of a randomly picked challenge, and createOptions wraps the
 * result in a fixed argument list plus seed and daily flags.
 */
package net.dorneto.inceptus.util;

import assets.Assets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;

public class Challenge {
    public static enum RandomRuleSeed {
        NOT_RANDOM,
        RANDOM_SEED,
        DATE;
        
        /**
         * Maps the JSON text to a mode: a missing (null) or empty value gives NOT_RANDOM, "random"
         * and "date" give the other two, and any other text throws JSONException, which aborts
         * fromJSON.
         */
        public static RandomRuleSeed fromJSONString(String s) {
            if (s == null || s.equals(""))
                return NOT_RANDOM;
            if (s.equals("random"))
                return RANDOM_SEED;
            if (s.equals("date"))
                return DATE;
            throw new JSONException("Invalid randomRuleSeed: " + s);
        }
    }
    
    public final String id;
    public final String name;
    public final String hashtag;
    public final String boardId;
    public final String description;
    public final String spriteName;
    /**
     * options are appended to the launch arguments one by one, while exgen entries are joined with
     * spaces into a single -exgen argument; either may be null when absent from the JSON.
     */
    public final String[] options;
    public final String[] exgen;
    public final int spriteRow;
    public final IPindxed spriteColors;
    public final boolean hasLeaderboard;
    public final RandomRuleSeed randomRuleSeed;
    public final double randomWeight;
    public final boolean includeInRandom;
    public final boolean manualSeed;
    
    /**
     * Mutable pair of rule arrays produced by createRuleset; a null array means no rules of that
     * kind.
     */
    public static class Ruleset {
        public String[] options;
        public String[] exgen;
        
        protected Ruleset(String[] options, String[] exgen) {
            this.options = options;
            this.exgen = exgen;
        }
    }
    
    private Challenge(String id, String name, String hashtag,
            String boardId, String description, String[] options,
            String[] exgen, String spriteName, int spriteRow,
            IPindxed spriteColors, boolean hasLeaderboard,
            RandomRuleSeed randomRuleSeed, double randomWeight,
            boolean includeInRandom, boolean manualSeed)
    {
        this.id = id;
        this.name = name;
        this.hashtag = hashtag;
        this.boardId = boardId;
        this.description = description;
        this.options = options;
        this.exgen = exgen;
        this.spriteName = spriteName;
        this.spriteRow = spriteRow;
        this.spriteColors = spriteColors;
        this.hasLeaderboard = hasLeaderboard;
        this.randomRuleSeed = randomRuleSeed;
        this.randomWeight = randomWeight;
        this.includeInRandom = includeInRandom;
        this.manualSeed = manualSeed;
    }
    
    /**
     * Linear search over values(); when nothing matches it returns null, after failing the
     * assertion if assertions are enabled.
     */
    public static Challenge fromBoardId(String boardId) {
        for (Challenge c : values()) {
            if (c.boardId.equals(boardId))
                return c;
        }
        assert false;
        return null;
    }
    
    /**
     * Same search by id, but a miss simply returns null.
     */
    public static Challenge fromId(String id) {
        for (Challenge c : values()) {
            if (c.id.equals(id))
                return c;
        }
        return null;
    }
    
    public boolean hasRandomRules() {
        return randomRuleSeed != RandomRuleSeed.NOT_RANDOM;
    }
    
    /**
     * Puts r1 before r2 in a new array, e.g. {"a"} and {"b","c"} give {"a","b","c"}; when either
     * is null the other array itself is returned, not a copy, and two nulls give null.
     */
    private String[] combineRules(String[] r1, String[] r2) {
        if (r1 == null)
            return r2;
        if (r2 == null)
            return r1;
        
        String[] result = new String[r1.length + r2.length];
        for (int i = 0; i < r1.length; ++i)
            result[i] = r1[i];
        for (int i = 0; i < r2.length; ++i)
            result[i+r1.length] = r2[i];
        return result;
    }
    
    public Ruleset createRuleset(Long seed) {
        if (hasRandomRules()) {
            // Candidates are all loaded challenges marked includeInRandom, this one included if it
            // is marked, each paired with its randomWeight for RandUtil.choice.
            List<Pair<Double, Challenge>> options = new ArrayList<>();
            for (Challenge c : values()) {
                if (!c.includeInRandom)
                    continue;
                options.add(new Pair<Double, Challenge>(c.randomWeight, c));
            }
            assert (options.size() > 0);
            
            Random random;
            // DATE seeds from the hash code of the current GMT date string, so calls with the same
            // date string make the same pick; otherwise the caller's seed is used, or an unseeded
            // Random when it is null.
            if (randomRuleSeed == RandomRuleSeed.DATE) {
                random = new Random(Util.getGMTDate().hashCode());
            } else {
                if (seed != null)
                    random = new Random(seed);
                else
                    random = new Random();
            }
            // Two draws are discarded, so the pick uses the generator's third value; removing
            // either line changes which challenge a given seed or date selects.
            random.nextInt();
            random.nextInt();
            Challenge c = RandUtil.choice(random, options);
            System.out.println("Chose " + c.name + " challenge");
            // The picked challenge builds its ruleset with the caller's seed, not the date, and
            // its rules come before this challenge's own in both arrays.
            Ruleset r = c.createRuleset(seed);
            return new Ruleset(
                    combineRules(r.options, this.options),
                    combineRules(r.exgen, exgen));
        } else {
            // The Ruleset holds this challenge's own arrays, not copies.
            return new Ruleset(options, exgen);
        }
    }
    
    public List<String> createOptions(String saveLoc, String backupDir, Long seed) {
        Ruleset ruleset = createRuleset(seed);
        // Fixed arguments come first; the -challenge value is boardId, the key fromBoardId
        // searches by.
        List<String> options = new ArrayList<>(Arrays.asList(new String[] {
                "-file", saveLoc,
                "-permadeath", "-newgame", "-show-timer", "-record-timelapse",
                "-show-level-number",
                "-gen", "TOWER",
                "-challenge", boardId,
                "-scorefile", backupDir,
        }));
        if (ruleset.options != null)
            for (String s : ruleset.options)
                options.add(s);

        // Each exgen entry is followed by one space, so {"a=1","b"} with seed 42 builds "a=1 b
        // seed=42 " as one argument.
        String allExgenOptions = "";
        if (ruleset.exgen != null)
            for (String s : ruleset.exgen)
                allExgenOptions += s + " ";

        // DATE ignores the seed parameter: the date hash goes into exgen instead, and -daily
        // carries the date string itself.
        if (randomRuleSeed == RandomRuleSeed.DATE) {
            allExgenOptions += "seed=" + Integer.toString(Util.getGMTDate().hashCode()) + " ";
            options.add("-daily");
            options.add(Util.getGMTDate());
        } else if (seed != null) {
            allExgenOptions += "seed=" + seed.toString() + " ";
        }

        // With no exgen rules and no seed the text is empty, so -exgen is left out.
        if (!allExgenOptions.trim().equals("")) {
            options.add("-exgen");
            options.add(allExgenOptions);
        }

        return options;
    }
    
    /**
     * options, exgen, spriteColors and randomRuleSeed may be absent, and randomWeight and
     * includeInRandom then default to 0.0 and false; the other fields use plain getters.
     */
    public static Challenge fromJSON(JSON json) {
        return new Challenge(
                json.getString("id"),
                json.getString("name"),
                json.getString("hashtag"),
                json.getString("boardId"),
                json.getString("description"),
                json.optArray(JSON.cString, "options"),
                json.optArray(JSON.cString, "exgen"),
                json.getString("spriteName"),
                json.getInt("spriteRow"),
                Pindxed.fromJSON(json.opt("spriteColors")),
                json.getBoolean("hasLeaderboard"),
                RandomRuleSeed.fromJSONString(json.optString("randomRuleSeed")),
                json.getDouble("randomWeight", 0.0),
                json.getBoolean("includeInRandom", false),
                json.getBoolean("manualSeed")
        );
    }
    
    /**
     * Static cache filled by the first values() call; primary and secondary are set only during
     * that fill and stay null if no entry carries the matching id.
     */
    private static Challenge[] values;
    private static Challenge primary;
    private static Challenge secondary;
    
    public static Challenge[] values() {
        // Loaded lazily on first access
        if (values == null) {
            try {
                JSON data = JSON.load(Assets.getResource("/data/challenges.json"));
                String primaryId = data.getString("primary");
                String secondaryId = data.getString("secondary");
                JSON json = data.get("values");
                // Entries keep file order, so lookups return the first entry with a given id or
                // boardId.
                values = new Challenge[json.size()];
                int i=0;
                for (JSON kc : json.iterateArray()) {
                    Challenge c = Challenge.fromJSON(kc);
                    values[i++] = c;
                    if (c.id.equals(primaryId))
                        primary = c;
                    if (c.id.equals(secondaryId))
                        secondary = c;
                }
            }
            catch (IOException ioe) {
                // Wrapped as an unchecked exception, so callers of values() handle no checked
                // IOException.
                throw new RuntimeException(ioe);
            }
        }
        return values;
    }
    
    public static Challenge getPrimary() {
        // Called only to make sure loading has happened, since loading is what sets primary.
        values();
        return primary;
    }
    
    public static Challenge getSecondary() {
        values();
        return secondary;
    }
}
