/*
 * Assigns a Biome to every group and then every scene, reading its choices from the blueprint's
 * biomes section. Each group starts from the biome for its height; landmark areas around puzzle
 * items and key-level group sets may then override it. The group at a landmark's center or at a
 * key level's object location becomes an exception that fixes its scene's biome. Finally each
 * scene takes the biome of an exception subscene or of its largest non-exempt subscene, and its
 * non-beach, non-water subscenes are set to it. Selections are drawn from the phase's Random, so
 * parsing order affects results.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Selection;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2IMap;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;
import net.dorneto.metazelda.Room;

public class BiomePhase extends OverworldPhase {

    public BiomePhase(Random r) {
        super(r);
    }

    /**
     * Blueprint entry applying a biome to groups within radius of the room whose item value equals
     * landmark; center stays null until such a room is found.
     */
    private static class Landmark {
        public int landmark;
        public Biome biome;
        public int radius;
        public Vec2I center;
        public Landmark(int landmark, Biome biome, int radius) {
            this.landmark = landmark;
            this.biome = biome;
            this.radius = radius;
        }
    }

    /**
     * Blueprint entry applying a biome to the groups in the key-level set for keyLevel.
     */
    private static class KeyedBiome {
        public Biome biome;
        public int keyLevel;
        public KeyedBiome(Biome biome, int keyLevel) {
            this.biome = biome;
            this.keyLevel = keyLevel;
        }
    }

    private Landmark getLandmark(JSON json) {
        return new Landmark(
                json.getInt("landmark"),
                getBiome(json.get("biome")),
                json.getInt("radius"));
    }

    public KeyedBiome getKeyedBiome(JSON json) {
        return new KeyedBiome(
                getBiome(json.get("biome")),
                json.getInt("keyLevel"));
    }

    /**
     * A string names the biome directly; anything else is read as a Selection of names, and one
     * name is drawn with r.
     */
    private Biome getBiome(JSON json) {
        if (json.isString())
            return Biome.fromName(json.asString());
        Selection<String> sel = json.as(JSONUtil.cSelection(JSON.cString));
        return Biome.fromName(RandUtil.choice(r, sel));
    }

    @Override
    protected void runImpl() throws RetryException {

        // Shallow water is kept only if some dungeon entry's value at index 1 is at least the
        // level on which the swimming item is obtained; otherwise such groups become beach.
        boolean dungeonReached = false;
        int reqLevel = data.getLevelItemObtainedOn(ItemRegistry.generate("SWIMMING_SHORTS"));
        for (JSON d : data.params.blueprint.get("objects").get("dungeons").iterateArray()) {
            if (d.getInt(1) >= reqLevel) {
                dungeonReached = true;
                break;
            }
        }

        data.biomes = new ArrayList<Biome>(data.groups.size());
        data.biomeExceptionTiles = new Vec2IMap<>();

        JSON biomeParams = data.params.blueprint.get("biomes");
        Biome default_ = getBiome(biomeParams.get("default"));

        List<Landmark> landmarks = new ArrayList<Landmark>();
        if (biomeParams.has("landmarked"))
            for (JSON l : biomeParams.get("landmarked").iterateArray())
                landmarks.add(getLandmark(l));
        List<KeyedBiome> keyedBiomes = new ArrayList<KeyedBiome>();
        if (biomeParams.has("keyed"))
            for (JSON k : biomeParams.get("keyed").iterateArray())
                keyedBiomes.add(getKeyedBiome(k));

        // Landmark centers come from the rooms holding the matching item; if several rooms match,
        // the last one wins.
        if (data.itemPuzzle != null) {
            for (Room room: data.itemPuzzle.getRooms()) {
                if (room.getItem() == null) continue;
                for (Landmark l: landmarks) {
                    if (l.landmark == room.getItem().getValue())
                        l.center = room.getCenter();
                }
            }
        }

        HashMap<Integer,Biome> exceptionGroups = new HashMap<Integer,Biome>();

        for (Group group: data.groups) {
            int height = data.getGroupHeight(group);
            Biome bestBiome = Biome.fromHeight(height);
            boolean shallowWater = bestBiome.id().equals("overworld_water");
            if (shallowWater && !dungeonReached) {
                bestBiome = Biome.fromName("overworld_beach");
                shallowWater = false;
            }
            boolean isBeach = bestBiome.id().equals("overworld_beach");

            if (data.itemPuzzle != null) {
                // Starts at the default, so a group outside every area can still take the default
                // biome in the rule below.
                Biome landmarkBiome = default_;
                for (Landmark l: landmarks) {
                    if (l.center == null) continue;
                    // When a group lies in several areas, the later landmark in the list wins, and
                    // keyed biomes below win over landmarks.
                    if (biomeDistance(group.center, l.center) < l.radius) {
                        landmarkBiome = l.biome;
                        if (group.center.equals(l.center)) {
                            bestBiome = landmarkBiome;
                            exceptionGroups.put(group.id, bestBiome);
                        }
                    }
                }

                if (data.keyLevelGroups != null) {
                    for (KeyedBiome kb: keyedBiomes) {
                        // The index is offset by data.lowestDungeon, so keyLevel must fall between
                        // lowestDungeon and the end of keyLevelGroups.
                        if (data.keyLevelGroups
                                .get(kb.keyLevel-data.lowestDungeon)
                                .contains(group)) {
                            landmarkBiome = kb.biome;
                            if (group == data.objectLocations
                                    .get(kb.keyLevel-data.lowestDungeon)) {
                                bestBiome = landmarkBiome;
                                exceptionGroups.put(group.id, bestBiome);
                            }
                        }
                    }
                }

                // Shallow water always keeps its biome. A forced area biome overrides beach and
                // mountain; otherwise beach stays, and mountain stays when the area biome is
                // replaced by mountain.
                if (!shallowWater) {
                    if (landmarkBiome.forced())
                        bestBiome = landmarkBiome;
                    else if (!isBeach && !(
                            landmarkBiome.isReplacedByMountain() &&
                                    bestBiome.id().equals("overworld_mountain")))
                        bestBiome = landmarkBiome;
                }
            }

            // Later lookups use g.id as the index into this list, relying on group ids matching
            // their position in data.groups.
            data.biomes.add(bestBiome);
        }

        // This pass overwrites the per-group choices, so within a scene only beach and water
        // groups keep their own biome.
        for (GenScene scene: data.scenes) {
            scene.biome = bestBiome(scene.subscenes, exceptionGroups);
            for (Group g: scene.subscenes) {
                if (!isBiomeExempt(data.biomes.get(g.id)))
                    data.biomes.set(g.id, scene.biome);
            }
        }
    }

    /**
     * The larger of the horizontal offset and the vertical offset scaled by 20/11, e.g. dx 5, dy
     * 11 gives max(5, 20) = 20. The scaling is integer arithmetic, so dy 3 gives 60/11 = 5.
     */
    protected double biomeDistance(Vec2I p1, Vec2I p2) {
        return Math.max(Math.abs(p1.x-p2.x), 20*Math.abs(p1.y-p2.y)/11);
    }

    protected boolean isBiomeExempt(Biome biome) {
        return biome.id().equals("overworld_beach") ||
                biome.id().equals("overworld_water");
    }

    /**
     * The first exception subscene in list order decides outright. Otherwise the largest
     * non-exempt subscene wins, ties going to the earlier one, and plains is returned if every
     * subscene is beach or water.
     */
    protected Biome bestBiome(List<Group> subscenes,
            HashMap<Integer,Biome> exceptions) {
        Biome best = Biome.fromName("overworld_plains");
        int bestSize = 0;
        for (Group g: subscenes) {
            if (exceptions.containsKey(g.id))
                return exceptions.get(g.id);
            Biome biome = data.biomes.get(g.id);
            if (isBiomeExempt(biome)) continue;
            if (g.xyset.size() > bestSize) {
                best = biome;
                bestSize = g.xyset.size();
            }
        }
        return best;
    }

    @Override
    public void render(Graphics2D g) {
    }
}
