/*
 * Collects requests for cave entrances while a map is generated, then pairs them up and turns each
 * pair into a deferred cave map. Each request copies the manager's public key-level, inventory,
 * difficulty and tier fields, so those must be set before requestCaveTeleport is called. settle
 * runs a PairingAlgorithm over the entrances using matches and affinityTo. For each cave it builds
 * exit redirect scenes in this map, then hands the DeferredBlueprint and an entry scene id to the
 * entrance callbacks. Once settled, the manager's assertions forbid further requests, settle or
 * clear.
 */
package net.dorneto.inceptus.generator.mapgen;

import assets.Assets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Pairable;
import net.dorneto.inceptus.util.PairingAlgorithm;
import net.dorneto.json.JSON;

public class CaveManager {
    public static final double P_CAVE = 0.5;

    /**
     * One requested entrance plus the manager's field values as they were at request time;
     * reassigning those fields later does not change it.
     */
    protected class EntranceInfo extends Pairable<EntranceInfo> {
        public Scene sc;
        public Vec2I pos;
        public int blockIdx;
        public boolean bridgeable;
        public ICallback callback;
        public int keyLevel;
        public Collection<String> playerHas;
        public GameItem eqKey;
        public double difficulty;
        public int worldKeyLevel;
        public Integer tier;
        public EntranceInfo(Scene sc, Vec2I pos, int blockIdx,
                boolean bridgeable, ICallback callback) {
            this.sc = sc;
            this.pos = pos;
            this.blockIdx = blockIdx;
            this.bridgeable = bridgeable;
            this.callback = callback;
            this.worldKeyLevel = CaveManager.this.worldKeyLevel;
            this.keyLevel = CaveManager.this.keyLevel;
            this.playerHas = CaveManager.this.playerHas;
            this.eqKey = CaveManager.this.eqKey;
            this.difficulty = CaveManager.this.difficulty;
            this.tier = CaveManager.this.tier;
        }
        public void invokeCallback(DeferredBlueprint bp, String auxSceneId) {
            if (callback == null) return;
            callback.placed(sc, pos, blockIdx, bp, auxSceneId);
        }
        @Override
        public String toString() {
            return "EntranceInfo: "+sc.id+" @ "+pos.toString()
                   +" blockIdx:"+blockIdx+" KL:"+keyLevel
                   +" difficulty:"+difficulty+" tier:"+tier;
        }
        @Override
        public boolean matches(EntranceInfo other) {
            // Two entrances can share a cave only if both are bridgeable, have equal key level and
            // tier, differ in difficulty by less than 0.0625, and the other one has block index
            // 110.
            return bridgeable && other.bridgeable &&
                   keyLevel == other.keyLevel &&
                   tier == other.tier &&
                   Math.abs(difficulty - other.difficulty) < 0.0625 &&
                   other.blockIdx == 110;
        }
        private Vec2I getSceneXY() {
            try {
                // Scene coordinates are parsed from the last segment of the scene id; an
                // unparsable id yields null, which affinityTo turns into zero affinity.
                String scpart = IdUtils.idLast(sc.id);
                return IdUtils.getVec2I(scpart);
            } catch (NumberFormatException e) {
                System.err.println("Scene "+sc.id+" has unknown coords.");
                assert false;
                return null;
            }
        }
        private double inverseAffinity(double max, double inf, double val) {
            // Returns inf/val capped at max, and max when val is zero, so smaller gaps score
            // higher.
            if (val == 0) return max;
            else return Math.min(max, inf/val);
        }
        @Override
        public double affinityTo(EntranceInfo other) {
            Vec2I a = this.getSceneXY();
            Vec2I b = other.getSceneXY();
            if (a == null || b == null) return 0;
            // Distance dominates: a distance of 2 gives min(2000, 1000/2)=500, and a difficulty
            // gap of 0.01 adds min(200, 1/0.01)=100, for 600 in total; two entrances in the same
            // scene score the full 2000.
            return inverseAffinity(2000, 1000, a.distance(b)) +
                   inverseAffinity( 200,    1, Math.abs(difficulty-other.difficulty));
        }
    }

    public static interface ICallback {
        public void placed(Scene sc, Vec2I pos, int blockIdx,
                DeferredBlueprint bp, String auxSceneId);
    }

    private int caveNum = 0;

    protected GameMap map;
    protected Random r;
    protected boolean settled = false;
    protected List<EntranceInfo> caveEntrances
        = new ArrayList<EntranceInfo>();
    public int keyLevel;
    public int worldKeyLevel;
    public Collection<String> playerHas;
    public GameItem eqKey;
    public double difficulty;
    public Integer tier;

    private JSON config;

    public CaveManager(Random r, GameMap map) {
        this.r = r;
        this.map = map;
        config = Assets.getInstance().getLoader(JSONLoader.class)
               .get("/generation/caves.json");
    }

    /**
     * Caves are numbered per manager in creation order, as cave0, cave1 and so on.
     */
    protected String makeCaveId() {
        return "cave"+Integer.toString(caveNum++);
    }
    protected String mapName() {
        return IdUtils.idTail(map.id);
    }
    protected String makeAuxMapId(String caveName) {
        return "map:"+mapName()+"-"+caveName;
    }
    protected String makeAuxMapSceneId(String caveName) {
        return "scene:"+mapName()+"-"+caveName;
    }

    public void requestCaveTeleport(Scene sc, Vec2I pos, int blockIdx,
            boolean bridgeable, ICallback callback) {
        assert !settled;
        caveEntrances.add(new EntranceInfo(sc, pos, blockIdx, bridgeable, callback));
    }

    /**
     * Adds a 20-by-11 redirect scene to this map that sends the player back to the entrance scene,
     * at the centre of the entrance tile, or of the tile below it when the entrance block has a
     * doorway hitbox.
     */
    protected String makeCaveExternal(EntranceInfo ei,
            String caveId) {
        Block block = ei.sc.getBlock(ei.pos.x, ei.pos.y);

        Vec2I exitPos = ei.pos.add(0, block.hasDoorwayHitbox()?1:0);
        RedirectScene exitSc
            = new RedirectScene(map.makeSceneId(caveId),
                                20, 11,
                                ei.sc.id);
        // TODO: Smarter exit position
        exitSc.setRedirectPosition(new Vec2D(exitPos.x + 0.5, exitPos.y + 0.5));
        map.putScene(exitSc);

        return exitSc.id;
    }

    protected void makeCave(EntranceInfo ei, EntranceInfo alt) {
        assert ei != null;
        String caveId = makeCaveId();

        String exit = makeCaveExternal(ei, caveId+"-exit");
        String altExit = null;
        if (alt != null) {
            altExit = makeCaveExternal(alt, caveId+"-altExit");
        }

        int caveBlockType;
        // The cave's entrance kind mirrors the outside block: 110 and 111 swap, and any other
        // index becomes 0.
        switch (ei.blockIdx) {
        case 110:
            caveBlockType = 111;
            break;
        case 111:
            caveBlockType = 110;
            break;
        default:
            caveBlockType = 0;
            break;
        }

        Biome theme = Biome.fromName(config.getString("defaultTheme"));
        // Each themes entry is a probability and a name, rolled independently, so a later
        // successful roll overrides an earlier one; the default stays only when every roll fails.
        for (JSON tt: config.get("themes").iterateArray()) {
            if (r.nextDouble() < tt.getDouble(0)) {
                theme = Biome.fromName(tt.getString(1));
            }
        }
        String playerHas = "";
        // Joins the copied inventory into one comma-separated string; for example, ids a and b
        // give "a,b".
        for (String itemId: ei.playerHas) {
            if (!playerHas.equals("")) {
                playerHas += ",";
            }
            playerHas += itemId;
        }

        // difficulty and eqKey come from the entrance snapshot taken at request time. eqKey must
        // be non-null.
        JSON bpconfig = JSON.object(
            "buffEnemies", 1,
            "worldKeyLevel", ei.worldKeyLevel,
            "exit",exit,
            "difficulty", ei.difficulty,
            "playerHas", playerHas,
            "equipmentKey", ei.eqKey.id(),
            "entranceKind", caveBlockType,
            "theme", theme.id()
        );
        // Caves with no tier or a tier below 2 become hidden with probability 0.3.
        if ((ei.tier == null || ei.tier < 2) &&
            r.nextDouble() < 0.3)
        {
            bpconfig = bpconfig.put("hiddenCave", new JSON(1));
        }
        if (ei.tier != null) {
            bpconfig = bpconfig.put("lootTier", new JSON(ei.tier));
        }
        if (altExit != null) {
            bpconfig = bpconfig.put("altExit", new JSON(altExit));
        }
        // The cave map is not built here; only its seed, id, the type CAVE and its config are
        // recorded for later use.
        DeferredBlueprint bp = new DeferredBlueprint(
                r.nextLong(),
                makeAuxMapId(caveId),
                "CAVE",
                bpconfig
            );
        // The main entrance leads to the cave's default scene and the paired entrance to its
        // altEntrance scene, both in the map named after the cave.
        ei.invokeCallback(bp, makeAuxMapSceneId(caveId+":default"));
        if (alt != null) {
            // private entrance
            alt.invokeCallback(bp, makeAuxMapSceneId(caveId+":altEntrance"));
        }
    }

    public void settle() {
        assert !settled;

        PairingAlgorithm<EntranceInfo> pairing
            = new PairingAlgorithm<EntranceInfo>();
        List<Pair<EntranceInfo,EntranceInfo>> pgroups
            = pairing.pair(caveEntrances);
        for (Pair<EntranceInfo,EntranceInfo> pair: pgroups) {
            System.out.println("Cave pairing:");
            System.out.println(pair.first);
            System.out.println(pair.second);
            // makeCave accepts a null second entrance, in which case the cave gets only one exit
            // scene.
            makeCave(pair.first, pair.second);
        }
        // clear asserts that the manager is not yet settled, so it must run before the flag is
        // set.
        clear();
        settled = true;
    }
    public void clear() {
        assert !settled;
        caveEntrances.clear();
    }
}
