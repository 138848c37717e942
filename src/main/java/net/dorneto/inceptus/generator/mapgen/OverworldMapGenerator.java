/*
 * Builds an overworld map by running a fixed chain of generation phases over shared GenData, and
 * reruns the whole chain when a phase throws RetryException. setBlueprint must run first. It fills
 * Params, whose blueprint supplies the map size, description key, lowest dungeon and object
 * registry that generateMainImpl reads. Each attempt lays out the base map and builds a fresh
 * GenData, with levels read from the world's persisted "levels" variable and a new cave manager.
 * It then hands that data to every phase from createPhases in order and reports progress to
 * listeners. The base class post-processing is moved into the chain through AutotilePhase, so it
 * runs before the last three phases rather than after generation.
 */
package net.dorneto.inceptus.generator.mapgen;

import assets.Strings;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.IGameGenerator;
import net.dorneto.inceptus.generator.TowerGamePlanner;
import net.dorneto.inceptus.generator.overworld.BiomePhase;
import net.dorneto.inceptus.generator.overworld.CreateScenesPhase;
import net.dorneto.inceptus.generator.overworld.DeadEndAnalysisPhase;
import net.dorneto.inceptus.generator.overworld.DeepWaterBorderPhase;
import net.dorneto.inceptus.generator.overworld.DoorwayPhase;
import net.dorneto.inceptus.generator.overworld.EnemyPlacementPhase;
import net.dorneto.inceptus.generator.overworld.FloorTilingPhase;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.GoodiesPhase;
import net.dorneto.inceptus.generator.overworld.GroupWallTilingPhase;
import net.dorneto.inceptus.generator.overworld.IncompatiblyLockedCornersPhase;
import net.dorneto.inceptus.generator.overworld.IntroChickenPathPhase;
import net.dorneto.inceptus.generator.overworld.LedgeCleanupPhase;
import net.dorneto.inceptus.generator.overworld.MappingDataPhase;
import net.dorneto.inceptus.generator.overworld.MetazeldaPhase;
import net.dorneto.inceptus.generator.overworld.OverworldPhase;
import net.dorneto.inceptus.generator.overworld.PerlinPhase;
import net.dorneto.inceptus.generator.overworld.PlacePlayerPhase;
import net.dorneto.inceptus.generator.overworld.PlanImportantObjectsPhase;
import net.dorneto.inceptus.generator.overworld.RiverPhase;
import net.dorneto.inceptus.generator.overworld.RoadPhase;
import net.dorneto.inceptus.generator.overworld.RockToLedgePhase;
import net.dorneto.inceptus.generator.overworld.SecretGrovePhase;
import net.dorneto.inceptus.generator.overworld.SetDebugInfoPhase;
import net.dorneto.inceptus.generator.overworld.SetPrimaryBiomePhase;
import net.dorneto.inceptus.generator.overworld.SettleCavesPhase;
import net.dorneto.inceptus.generator.overworld.SmallAreaRemovalPhase;
import net.dorneto.inceptus.generator.overworld.SpatialPlaceImportantObjectsPhase;
import net.dorneto.inceptus.generator.overworld.SpatialPlaceOptionalObjectsPhase;
import net.dorneto.inceptus.generator.overworld.SpatialSetupExitsPhase;
import net.dorneto.inceptus.generator.overworld.SpatialSetupPhase;
import net.dorneto.inceptus.generator.overworld.SpatialTilePhase;
import net.dorneto.inceptus.generator.overworld.SpatialZonifyPhase;
import net.dorneto.inceptus.generator.overworld.TerrainGroupingPhase;
import net.dorneto.inceptus.generator.overworld.TerrainPhase;
import net.dorneto.inceptus.generator.overworld.TerrainStepperPhase;
import net.dorneto.inceptus.generator.overworld.TileSubstitutionPhase;
import net.dorneto.inceptus.generator.overworld.TileUnreachableGroupsPhase;
import net.dorneto.inceptus.generator.overworld.WallScreenEdgeCoverPhase;
import net.dorneto.inceptus.generator.overworld.WallTilingPhase;
import net.dorneto.inceptus.generator.overworld.WarpPointsPhase;
import net.dorneto.inceptus.generator.overworld.WaterBorderPhase;
import net.dorneto.inceptus.generator.overworld.WaterGroupingPhase;
import net.dorneto.inceptus.generator.overworld.WidenSpacesPhase;
import net.dorneto.inceptus.generator.overworld.importantobjs.OverworldObjectRegistry;
import net.dorneto.inceptus.generator.util.Blueprint;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.util.PhaseTimer;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;

public class OverworldMapGenerator extends BlankMapGenerator {

    /**
     * Overworld settings read from the JSON passed to setBlueprint.
     */
    public static class Params extends Blueprint {
        public String worldName;
        public String normalizedWorldName;
        public long seed;
        public boolean slow;
        public boolean cavernous;

        @Override
        protected String[] expectedKeys() {
            // Keys this blueprint accepts; objects has no field here and is read later in
            // generateMainImpl through params.blueprint.
            return new String[] {"base","worldName","normalizedWorldName","seed",
                    "slow","cavernous","objects"};
        }

        @Override
        public void fromJSON(JSON json) {
            // Called before the getters below so the blueprint is in place for them.
            setBlueprintJSON(json);
            // Colons become spaces in both names, so "Isle:North" is stored as "Isle North".
            worldName = getString("worldName").replace(':',' ');
            normalizedWorldName = getString("normalizedWorldName")
                    .replace(':',' ');
            seed = getLong("seed");
            // Only the presence of slow matters: any non-null string, even "false", turns on the
            // one-second pause after each phase.
            slow = getString("slow") != null;
            cavernous = getBoolean("cavernous");
        }
        
    }
    
    /**
     * Created empty and filled in place by setBlueprint, which must run before generateMainImpl
     * reads params.blueprint.
     */
    public Params params = new Params();
    
    protected IWorld world;
    protected IGameGenerator gameGen;
    /**
     * Rebuilt on each generation attempt and handed to every phase; AutotilePhase and
     * getAppearances read it too.
     */
    protected GenData data;
    /**
     * Entered once before the retry loop and completed only after a successful attempt.
     */
    protected PhaseTimer timer = new PhaseTimer();
    
    public OverworldMapGenerator(IWorld world, IGameGenerator gameGen,
            Random random)
    {
        super(random);
        this.world = world;
        this.gameGen = gameGen;
    }
    
    /**
     * Each call derives a separate Random from the generator's own through RandUtil.sub, so each
     * phase gets its own Random object.
     */
    protected Random makeRandom() {
        return RandUtil.sub(getRandom());
    }
    
    /**
     * Builds a new array on every call, in the order the phases run. A phase type listed more than
     * once is a separate instance with its own random, for example BiomePhase three times and
     * WallScreenEdgeCoverPhase four times. The four phases given the shared rand get it derived
     * before any other phase's random.
     */
    public OverworldPhase[] createPhases() {
        // The spatial phases share a single random source
        Random rand = makeRandom();
        OverworldPhase[] phases = new OverworldPhase[]{
                new PerlinPhase(makeRandom()),
                new TerrainPhase(makeRandom()),
                new WaterGroupingPhase(makeRandom()),
                new RiverPhase(makeRandom()),
                new WidenSpacesPhase(makeRandom()),
                new TerrainStepperPhase(makeRandom()),
                new TerrainGroupingPhase(makeRandom()),
                new SmallAreaRemovalPhase(makeRandom()),
                new TerrainGroupingPhase(makeRandom()),
                new WaterBorderPhase(makeRandom()),
                new CreateScenesPhase(makeRandom()),
                new WallTilingPhase(makeRandom()),
                new DoorwayPhase(makeRandom(), false),
                new BiomePhase(makeRandom()),
                new MetazeldaPhase(makeRandom()),
                new BiomePhase(makeRandom()),
                new DeadEndAnalysisPhase(makeRandom()),
                new FloorTilingPhase(makeRandom()),
                new WallTilingPhase(makeRandom()),
                new GroupWallTilingPhase(makeRandom()),
                new DoorwayPhase(makeRandom(), true),
                new IncompatiblyLockedCornersPhase(makeRandom()),
                new WallScreenEdgeCoverPhase(makeRandom()),
                new WallScreenEdgeCoverPhase(makeRandom()),
                new SecretGrovePhase(makeRandom()),
                new SpatialSetupPhase(rand),
                new SpatialSetupExitsPhase(rand),
                new PlanImportantObjectsPhase(makeRandom()),
                new BiomePhase(makeRandom()),
                new FloorTilingPhase(makeRandom()),
                new SpatialPlaceImportantObjectsPhase(makeRandom()),
                new SpatialPlaceOptionalObjectsPhase(makeRandom()),
                new SpatialZonifyPhase(rand),
                new SpatialTilePhase(rand),
                new WallScreenEdgeCoverPhase(makeRandom()),
                new WallScreenEdgeCoverPhase(makeRandom()),
                new GoodiesPhase(makeRandom()),
                new SettleCavesPhase(makeRandom()),
                new WarpPointsPhase(makeRandom()),
                new TileUnreachableGroupsPhase(makeRandom()),
                new RoadPhase(makeRandom()),
                new EnemyPlacementPhase(makeRandom()),
                new RockToLedgePhase(makeRandom()),
                new LedgeCleanupPhase(makeRandom()),
                new DeepWaterBorderPhase(makeRandom()),
                new MappingDataPhase(makeRandom()),
                new SetPrimaryBiomePhase(makeRandom()),
                new IntroChickenPathPhase(makeRandom()),
                new AutotilePhase(makeRandom()),
                new TileSubstitutionPhase(makeRandom()),
                new SetDebugInfoPhase(makeRandom()),
                new PlacePlayerPhase(makeRandom()),
        };
        return phases;
    }

    /**
     * Returns 1 for the water and beach biomes and 2 for any other; in getAppearances' list,
     * position 1 is the beach appearance and position 2 the biome passed in.
     */
    public static int getBiomeIndex(Biome b) {
        if (b.id().equals("overworld_water") ||
                b.id().equals("overworld_beach"))
        {
            return 1;
        }
        return 2;
    }
    
    public static String getBiomeSheetName (Biome b) {
        return b.getTilesheet();
    }
    
    /**
     * Reads data.biomePaletteVariant, so that must be set before any appearance is built, as
     * generateMainImpl does.
     */
    private static BlockAppearance appearanceFor(GenData data, Biome b) {
        return new BlockAppearance(getBiomeSheetName(b), Pindxed.DEFAULT,
                "overworld", data.biomePaletteVariant);
    }
    
    /**
     * Always four entries in fixed order: mountain, beach, the given biome, plains.
     * generateMainImpl passes plains, so positions 2 and 3 are then built from the same arguments.
     */
    public static List<BlockAppearance> getAppearances(GenData data, Biome b) {
        return Arrays.asList(
                appearanceFor(data, Biome.fromName("overworld_mountain")),
                appearanceFor(data, Biome.fromName("overworld_beach")),
                appearanceFor(data, b),
                appearanceFor(data, Biome.fromName("overworld_plains"))
        );
    }
    
    /**
     * Copies the persisted level list but skips the first data.lowestDungeon entries, so
     * lowestDungeon must be set first and must not exceed the list size. With five levels and
     * lowestDungeon 2, the result holds entries 2, 3 and 4 at indices 0 to 2.
     */
    private TowerGamePlanner.Level[] getLevels(IWorld world) {
        Persist persist = world.getPersist(Persist.Kind.WORLD);

        // The world persist must be a WorldPersist holding a levels variable; otherwise the cast
        // throws ClassCastException.
        JSON levels = ((WorldPersist)persist).getVar("levels").getValue();
        TowerGamePlanner.Level[] levs;
        levs = new TowerGamePlanner.Level[levels.size()-data.lowestDungeon];
        
        for (int i = 0; i < levs.length; i++) {
            JSON ls = levels.get(i + data.lowestDungeon);
            levs[i] = TowerGamePlanner.Level.fromJSON(ls);
        }
        return levs;
    }
    
    @Override
    protected void generateMainImpl(GameMap map) {
        // Size comes from the blueprint's map object, so setBlueprint must have run.
        setWidth(params.blueprint.get("map").getInt("width"));
        setHeight(params.blueprint.get("map").getInt("height"));
        
        int tries = 0;
        System.out.println("Starting generation");
        timer.enter("OverworldMapGenerator");
        // At most 100 attempts; tries grows only after a failed attempt, because success breaks
        // out before the increment.
        while (tries < 100) {
            try {
                // Each attempt reruns the base generation on the same map before any phase touches
                // it.
                super.generateMainImpl(map);
                
                map.setWorldName(params.worldName);
                map.setNormalizedWorldName(params.normalizedWorldName);
                String desc = Strings.get(
                        params.blueprint.get("map").getString("descriptionKey"),
                        params.worldName);
                map.setDescription(desc);
                
                // A new GenData per attempt, so state held by a failed attempt's GenData does not
                // carry over.
                data = new GenData(world, map);
                data.params = params;

                // Defaults to 0, in which case getLevels keeps every persisted level.
                data.lowestDungeon = params.blueprint.getInt("lowestDungeon",0);
                // Drawn from the generator's main random, so each retry gets a new variant.
                data.biomePaletteVariant =
                        getRandom().nextInt();
                data.impObjRegistry = new OverworldObjectRegistry(
                        params.blueprint.get("objects"));

                data.worldName = params.worldName;
                data.normalizedWorldName = params.normalizedWorldName;
                
                // Must follow the lowestDungeon assignment above, which getLevels reads.
                data.levels = getLevels(world);
                data.cavernous = params.cavernous;

                // The cave manager starts at tier 0 with its own derived random on every attempt.
                data.caveManager = new CaveManager(makeRandom(), data.map);
                data.caveManager.tier = 0;
                
                OverworldPhase[] phases = createPhases();
                // Needs biomePaletteVariant set above; every scene gets the same four appearances
                // before any phase runs.
                List<BlockAppearance> appearances =
                        getAppearances(data,Biome.fromName("overworld_plains"));
                
                for (Scene s: map.getScenes()) {
                    s.addAppearances(appearances);
                }
                
                // Progress is phases done over phases total. With the 52 phases from createPhases,
                // 10 done reports about 0.192. It starts again from 0 on a retry.
                int i = 0;
                // Each phase gets the shared data, and listeners hear about it before it runs; a
                // RetryException from any phase abandons the rest of this attempt.
                for (OverworldPhase phase: phases) {
                    phase.setData(data);
                    notifyListeners(phase);
                    phase.run();
                    
                    // An interrupt during the pause is swallowed and the loop goes on.
                    if (params.slow)
                        try { Thread.sleep(1*1000); } catch (InterruptedException e) {}
                    
                    i++;
                    notifyListenersProgress((double)i/phases.length);
                }

                System.out.println("Overworld generation done.");
                timer.complete();
                
                break;
            }
            catch (OverworldPhase.RetryException x) {
                // Only RetryException is caught, and any other exception ends generation at once;
                // failures flagged doLog are also passed to OverworldPhase.logFailure.
                x.printStackTrace();
                if (x.doLog)
                    OverworldPhase.logFailure(x);
                System.out.println("Fail. Retrying overworld generation.");
            }
            ++tries;
        }
        // Reached with tries at 100 only when every attempt threw RetryException.
        if (tries >= 100) {
            throw new RuntimeException("Failed to generate an overworld " +
                    "after " + Integer.toString(tries) + " attempts. " +
                    "Try a different seed!");
        }
    }

    @Override
    public void setBlueprint(JSON blueprint) {
        // Fills the existing params object rather than replacing it.
        params.fromJSON(blueprint);
    }
    
    /**
     * Inner class so that it can call the outer autotile on the phase's data map; its render draws
     * nothing.
     */
    protected class AutotilePhase extends OverworldPhase {
        public AutotilePhase(Random rand) {
            super(rand);
        }
        @Override
        protected void runImpl() {
            autotile(data.map);
        }
        @Override
        public void render(java.awt.Graphics2D g) {}
    }
    
    // Runs the base post-processing as one of the generation phases
    protected void autotile(GameMap map) {
        super.postProcess(map);
    }
    
    // Post-processing is done by AutotilePhase instead
    @Override
    protected void postProcess(GameMap map) {}
}
