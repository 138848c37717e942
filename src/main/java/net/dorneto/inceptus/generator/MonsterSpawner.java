/*
 * Chooses and places monsters in a scene for a given intensity. Construction reads tuning values
 * from spawners.json, sorts the biome's spawner names by rank through the spawner registry, and
 * keeps the subset allowed to spawn alone. spawn blends intensity with the map difficulty, turns
 * it into an index in that subset and a mix kind, draws spawn profiles from the matching
 * spawnRanges entry, and puts each on a random free tile it accepts. isRoomMobLocked repeats the
 * intensity steps without spawning.
 */
package net.dorneto.inceptus.generator;

import assets.Assets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Predicate;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.json.JSON;

public class MonsterSpawner {
    private Random random;
    private Biome biome;
    /**
     * Null means intensity is used unchanged.
     */
    private Double mapDifficulty;
    private double difficultyFraction;
    private double minimumIntensity;
    private double spawnTileFactor;
    private JSON spawnRanges;
    private List<SpawnProfile> aloneCapableMonsters;
    private List<SpawnProfile> allMonsters;

    /**
     * Order matters: mixKind picks a constant by its position in values(), and each lowercased
     * name keys spawnRanges.
     */
    private static enum MixKind {
        SINGLE,
        MULTIPLE,
        MULTIPLE_LOCKED,
        MIX_ONE,
        MIX_ALL
    }

    public MonsterSpawner(Random random, Biome biome, Double mapDifficulty) {
        this.random = random;
        this.biome = biome;
        this.mapDifficulty = mapDifficulty;
        init();
    }

    public MonsterSpawner(Random random, Biome biome) {
        this(random, biome, null);
    }

    private void init() {
        JSON json = (JSON) Assets.getInstance().getLoader(JSONLoader.class)
                .get("/generation/spawners.json");
        difficultyFraction = json.getDouble("mapDifficultyFraction");
        minimumIntensity = json.getDouble("minimumIntensity");
        spawnTileFactor = json.getDouble("spawnTileFactor");
        spawnRanges = json.get("spawnRanges");
        allMonsters = Assets.getInstance().getRegistry(SpawnerRegistry.class)
                .sortedByRank(biome.monsterSpawners());
        aloneCapableMonsters = CollectionUtil.filtered(allMonsters, new Predicate<SpawnProfile>() {
            @Override
            public boolean query(SpawnProfile sp) {
                return sp.allowAlone();
            }
        });
    }

    /**
     * At or below minimumIntensity this returns an empty list and leaves tiles_ alone; otherwise
     * each placed mob's tile is removed from tiles_.
     */
    public List<Mob> spawn(double intensity, Scene scene, List<Vec2I> tiles_) {
        List<Mob> mobs;
        if (intensity <= minimumIntensity) {
            mobs = new ArrayList<>();
        } else {
            intensity = adjustIntensity(intensity);
            List<SpawnProfile> monsters = aloneCapableMonsters;
            int index = monsterIndex(monsters, intensity);
            MixKind id = mixKind(monsters, intensity, index);
            List<SpawnProfile> spawns = selectSpawns(monsters, index, id, tiles_.size());
            // These category lists are new, so takeOneTile's removals don't reach tiles_, which is
            // updated separately below.
            Map<String,List<Vec2I>> tiles = categorizeTiles(scene, tiles_);
            mobs = new ArrayList<>();
            for (SpawnProfile sp : spawns) {
                Mob mob = spawnOne(tiles, scene, sp);
                if (mob != null) {
                    mobs.add(mob);
                    tiles_.remove(mob.getPosition().floor());
                }
            }
        }
        return mobs;
    }

    private Vec2I takeOneTile(Map<String,List<Vec2I>> tiles, Set<String> categories) {
        // Sorting before the shuffle makes the category order depend only on the random's state,
        // not on the set's iteration order.
        List<String> cats = CollectionUtil.sorted(categories);
        Collections.shuffle(cats, random);
        for (String cat : cats) {
            if (tiles.containsKey(cat) && tiles.get(cat).size() > 0) {
                List<Vec2I> choices = tiles.get(cat);
                // A tile can sit under several categories, e.g. its spawn-location type and
                // adjacentToWall, so it is dropped from every list to keep two mobs off one tile.
                Vec2I t = choices.remove(random.nextInt(choices.size()));
                // exclusive zones
                for (List<Vec2I> polltiles : tiles.values())
                    polltiles.remove(t);
                return t;
            }
        }
        return null;
    }

    private Mob spawnOne(Map<String,List<Vec2I>> tiles, Scene scene, SpawnProfile sp) {
        // Null when none of the profile's location categories has a tile left, so that profile is
        // skipped.
        Vec2I tile = takeOneTile(tiles, sp.location());
        if (tile == null)
            return null;
        Mob mob = sp.factory().create(scene,true);
        mob.setPosition(tile.toVec2D().add(.5,.5));
        scene.addMob(mob);

        // The state comes from the tile's spawn-location type; without a matching entry setState
        // is not called.
        String tileCategory = scene.getBlockBounded(tile).getProperties()
            .optSpawnLocationType();
        Map<String,Integer> sts = sp.initialStates();
        if (sts != null && sts.containsKey(tileCategory)) {
            mob.setState(sts.get(tileCategory));
        }

        return mob;
    }

    private void addTileToCategory(Map<String,List<Vec2I>> map, String cat, Vec2I tile) {
        if (!map.containsKey(cat))
            map.put(cat,new ArrayList<Vec2I>());
        map.get(cat).add(tile);
    }

    /**
     * Tiles with any cardinal neighbour that has a push, touch or interact handler are skipped.
     * The rest go under their block's spawn-location type, if any, and under "adjacentToWall" if a
     * cardinal neighbour is not walkable.
     */
    private Map<String,List<Vec2I>> categorizeTiles(Scene scene, List<Vec2I> tiles_) {
        Map<String,List<Vec2I>> tiles = new LinkedHashMap<>();
        for (Vec2I t : tiles_) {
            Block block = scene.getBlockBounded(t);
            boolean adjacentToWall = false;
            boolean penalized = false;
            for (Direction dir : Direction.CARDINALS) {
                Block b = scene.getBlockBounded(t.add(dir));
                if (!b.isWalkable())
                    adjacentToWall = true;
                if (b.getOnPlayerPush() != null || b.getOnPlayerTouch() != null ||
                        b.getOnPlayerInteract() != null)
                    penalized = true;
            }
            if (penalized)
                continue;

            String sltype = block.getProperties().optSpawnLocationType();
            if (sltype != null)
                addTileToCategory(tiles,sltype,t);
            if (adjacentToWall)
                addTileToCategory(tiles,"adjacentToWall",t);

        }
        return tiles;
    }

    private List<SpawnProfile> selectSpawns(
            List<SpawnProfile> monsters, int index, MixKind mixKind, int tileCount) {
        double tcf = tileCount * spawnTileFactor;

        List<SpawnProfile> forcedMonsters = new ArrayList<>();
        for (SpawnProfile sp : monsters)
            if (sp.force())
                forcedMonsters.add(sp);

        // Every forced profile appears once up front, before any counted spawns.
        List<SpawnProfile> spawns = new ArrayList<>(forcedMonsters);
        // The range is either an object whose "main", "alt" and "all" keys each give a count, or a
        // single count applied to the main monster.
        JSON range = spawnRanges.get(mixKind.name().toLowerCase());
        if (range.isObject()) {
            for (String key : range.keySet()) {
                SpawnProfile sp = null;
                // "main" is the alone-capable profile at index and "alt" a random lower-ranked one
                // from allMonsters; "all" leaves sp null, so no limit applies and one profile is
                // drawn on the first pass and reused.
                if ("main".equals(key))
                    sp = monsters.get(index);
                else if ("alt".equals(key))
                    sp = allMonsters.get(randomAuxMonsterIndex(index));
                else if ("all".equals(key))
                    ;
                else
                    throw new RuntimeException("Unknown spawnRange key: "+key);

                int count = limitSpawn(sp, spawnCount(tcf, range.get(key)));
                for (int n = 0; n < count; n++) {
                    if (sp == null)
                        sp = allMonsters.get(randomAuxMonsterIndex(index));

                    // nextFloat above .333 keeps the chosen profile, so about two thirds of slots
                    // use it and the rest take a random forced profile when there is one.
                    if (forcedMonsters.size() == 0 || random.nextFloat() > .333)
                        spawns.add(sp);
                    else
                        spawns.add(forcedMonsters.get(random.nextInt(forcedMonsters.size())));
                }
            }
        } else {
            SpawnProfile sp = monsters.get(index);
            int count = limitSpawn(sp, spawnCount(tcf, range));
            for (int n = 0; n < count; n++) {
                if (forcedMonsters.size() == 0 || random.nextFloat() > .333)
                    spawns.add(sp);
                else
                    spawns.add(forcedMonsters.get(random.nextInt(forcedMonsters.size())));
            }
        }

        return spawns;
    }

    private int randomAuxMonsterIndex(int index) {
        // Uniform in [0, index); index 0 returns 0, the first profile.
        if (index > 0)
            return random.nextInt(index);
        return index;
    }

    private int limitSpawn(SpawnProfile sp, int count) {
        if (sp == null || sp.limit() == null)
            return count;
        return Math.min(sp.limit(),count);
    }

    private int spawnCount(double tcf, JSON range) {
        // A plain integer is returned unscaled; a [lo, hi] pair draws uniformly and scales by tcf,
        // e.g. [1,3] with 20 tiles and factor 0.1 gives tcf 2.0, so a draw of 2 spawns 4.
        if (range.isInt())
            return range.asInt();
        int lo = range.getInt(0);
        int hi = range.getInt(1);
        int count = random.nextInt(hi-lo+1) + lo;
        return (int) Math.round(count * tcf);
    }

    public boolean isRoomMobLocked(double intensity) {
        // Same threshold and blend as spawn, and mixKind uses no random, so this matches spawn's
        // mix kind without consuming draws.
        if (intensity <= minimumIntensity) return false;
        intensity = adjustIntensity(intensity);
        List<SpawnProfile> monsters = aloneCapableMonsters;
        return mixKind(monsters, intensity, monsterIndex(monsters, intensity))
            == MixKind.MULTIPLE_LOCKED;
    }

    private int monsterIndex(List<SpawnProfile> monsters, double intensity) {
            // Rounds intensity times the list size and clamps to the last index, e.g. with 4
            // profiles 0.6 gives round(2.4)=2 and 0.95 gives round(3.8)=4, clamped to 3.
            return Math.min((int)Math.round(intensity*monsters.size()), monsters.size()-1);
    }

    private MixKind mixKind(List<SpawnProfile> monsters, double intensity, int index) {
        double d = intensity;
        // The band around index is widened to contain d, and d's position in it picks one of five
        // kinds, e.g. n=4, index 2, d=0.6: band 0.375 to 0.625, (0.225/0.25)*5=4.5 gives MIX_ALL;
        // d=0.45 gives 1.5, MULTIPLE.
        double lo = (index-0.5)/monsters.size(), hi = (index+0.5)/monsters.size();
        lo = Math.min(lo, d);
        hi = Math.max(hi, d);
        int n = MixKind.values().length;
        int k = Math.min((int)((d - lo) / (hi - lo) * n),n-1);
        return MixKind.values()[k];
    }

    private double adjustIntensity(double intensity) {
        // Weighted blend, e.g. map difficulty 0.8, fraction 0.25 and intensity 0.4 give 0.2 + 0.3
        // = 0.5.
        if (mapDifficulty != null)
            return mapDifficulty * difficultyFraction
                    + intensity * (1-difficultyFraction);
        else
            return intensity;
    }
}
