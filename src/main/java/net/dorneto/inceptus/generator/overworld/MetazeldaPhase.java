/*
 * Builds the overworld's lock-and-key progression by running the metazelda dungeon generator over
 * terrain groups, treating each usable group as a room. runImpl first picks a bridge group near a
 * map side for each blueprint bridge. A keyLevel-0 bridge becomes the single start group, and a
 * bridge at the top key level becomes an end bridge. It then paints each usable group's tiles into
 * a ColorMap keyed by group index. WeightedFreeformConstraints filters and weights the generator's
 * adjacency and start choices using reservations, biomes and the bridge sets. After generation,
 * item rooms are mapped back to groups, groups are bucketed by key level, and bridge objects are
 * placed in bridge rooms. setData must run first because it builds the DoorwayHelper that the
 * usability checks need.
 */
package net.dorneto.inceptus.generator.overworld;

import assets.Assets;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.gameutil.logging.ILogger;
import net.dorneto.gameutil.logging.StdoutLogger;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.BiomeRegistry;
import net.dorneto.inceptus.generator.overworld.importantobjs.OverworldObject;
import net.dorneto.inceptus.util.Util;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;
import net.dorneto.metazelda.constraints.ColorMap;
import net.dorneto.metazelda.constraints.FreeformConstraints;
import net.dorneto.metazelda.constraints.IDungeonConstraints;
import net.dorneto.metazelda.generators.DungeonGenerator;
import net.dorneto.metazelda.generators.IDungeonGenerator;
import net.dorneto.metazelda.generators.LinearDungeonGenerator;
import net.dorneto.metazelda.util.GenerationFailureException;

public class MetazeldaPhase extends AbstractPostTerrainPhase {

    /**
     * A group needs at least this many inner positions (walkable, non-wall, off the map border) to
     * be usable.
     */
    public static final int MIN_GROUP_INNER_SIZE = 2;

    /**
     * Reads the outer phase's numKeys, startGroup and endBridgeGroups, so it only gives sensible
     * answers after runImpl has set those fields.
     */
    protected class WeightedFreeformConstraints extends FreeformConstraints {
       
        public WeightedFreeformConstraints(ColorMap colorMap) {
            super(colorMap);
        }
        
        /**
         * Starts from the base candidate list and multiplies the weight by 0.1 when the two groups
         * differ in height, so a weight of 1.0 becomes 0.1. It then drops any candidate blocked by
         * a reservation, any end bridge below the top level, and any whose biome's required keys
         * fail the level check.
         */
        @Override
        public List<Pair<Double,Integer>> getAdjacentRooms(int fromId,
                int inRequiring)
        {
            List<Pair<Double,Integer>> newList = new ArrayList<Pair<Double,Integer>>();
            for (Pair<Double,Integer> p : super.getAdjacentRooms(fromId,
                    inRequiring)) {
                double p0 = p.first;
                if (!sameHeight(fromId,p.second)) {
                    p0 *= 0.1;
                }
                if (!allowGroupToBeKeyLevel(p.second, inRequiring)) {
                    continue;
                }
                // End bridge groups are only offered once inRequiring reaches numKeys, so they can
                // only join the last key level.
                if (inRequiring < numKeys &&
                        endBridgeGroups.contains(p.second))
                {
                    continue;
                }
                
                Biome b = Assets.getInstance()
                    .getRegistry(BiomeRegistry.class)
                        .get(data.getBiome(p.second).getBiomeId());
                if (!hasAllKeysAtLevel(b.getRequiredKeys(), inRequiring)) {
                    continue;
                }
                
                newList.add(new Pair<Double,Integer>(p0, p.second));
            }
            return newList;
        }
        
        /**
         * A biome-specific chance is used if either biome defines one, checking b1 first and then
         * b2. Otherwise the base chance is raised by 1.2x for equal height and cut to 0.1x for
         * different height, so 0.5 becomes 0.6 or 0.05.
         */
        @Override
        public double edgeGraphifyProbability(int room1id, int room2id) {
            double p = super.edgeGraphifyProbability(room1id, room2id);
            Biome b1 = data.getBiome(room1id);
            Biome b2 = data.getBiome(room2id);
            if (b1.getGraphifyChance(b2.id()) != null) {
                return b1.getGraphifyChance(b2.id());
            }
            else if (b2.getGraphifyChance(b1.id()) != null) {
                return b2.getGraphifyChance(b1.id());
            }
            if (sameHeight(room1id, room2id)) {
                return p * 1.2;
            }
            else {
                return p * 0.1;
            }
        }
        
        /**
         * The start is pinned to startGroup when a keyLevel-0 bridge exists. Otherwise any usable,
         * non-end-bridge, plains-like group index qualifies, and the list may come back empty.
         */
        @Override
        public Collection<Integer> initialRooms() {
            if (startGroup != null) {
                return CollectionUtil.singleton(startGroup.id);
            }
            else {
                List<Integer> starts = new ArrayList<Integer>();
                for (int i = 0; i < data.groups.size(); ++i) {
                    Group g = data.groups.get(i);
                    if (!groupIsUseable(i,g)) continue;
                    if (endBridgeGroups.contains(g.id)) continue;
                    if (!data.getBiome(g).isPlainsLike()) continue;
                        starts.add(i);
                }
                return starts;
            }
        }
        
        /**
         * Two rooms may only touch when the base rule allows it and the ordered pair is listed in
         * joinableGroups.
         */
        @Override
        protected boolean allowRoomsToBeAdjacent(int room1id, int room2id) {
            return super.allowRoomsToBeAdjacent(room1id, room2id) &&
                   data.joinableGroups.contains(new Pair<Integer,Integer>(
                            room1id, room2id));
        }
        
        /**
         * Combines the base fit test with the outer phase's size and placement rules.
         */
        @Override
        public boolean roomCanFitItem(int room, Symbol item) {
            return super.roomCanFitItem(room, item) &&
                   MetazeldaPhase.this.roomCanFitItem(room, item);
        }
    }
    
    private DungeonGenerator generator;
    private WeightedFreeformConstraints constraints;
    private DoorwayHelper doorwayHelper;
    /**
     * Equals the number of dungeon objects in the blueprint and is also the key level that end
     * bridges must carry.
     */
    private int numKeys;
    private Group startGroup;
    private HashSet<Integer> endBridgeGroups;
    /**
     * Kept in blueprint bridge order, so index i here is bridge index i in both loops of runImpl.
     */
    private List<Group> bridgeGroups;
    
    public MetazeldaPhase(Random r) {
        super(r);
    }
    
    /**
     * Converts the relative key level to an absolute one by adding lowestDungeon. A reservation
     * whose rect holds the group's center forbids any lower level; for example, lowestDungeon 2
     * and inRequiring 1 give 3, which a reservation with keyLevel 4 rejects. With no reservations,
     * every level is allowed.
     */
    private boolean allowGroupToBeKeyLevel(int groupid, int inRequiring) {
        int absKeyLevel = inRequiring + data.lowestDungeon;
        Group g = data.groups.get(groupid);
        JSON jReservations = data.params.blueprint.opt("reservations");
        if (jReservations == null) return true;
        for (JSON jresv : jReservations.iterateArray()) {
            Rect2I rectResv = jresv.get(JSONUtil.cRect2I, "rect");
            if (rectResv.contains(g.center)) {
                if (absKeyLevel < jresv.getInt("keyLevel")) {
                    return false;
                }
            }
        }
        return true;
    }
    
    private boolean isBridgeGroup(int groupid) {
        if (startGroup != null && startGroup.id == groupid) return true;
        if (endBridgeGroups.contains(groupid)) return true;
        return false;
    }
    
    /**
     * The start symbol fits anywhere, and bridge groups never take other items. Otherwise the
     * item's dungeon object must fit inside the group's safe inner rect in both width and height.
     */
    protected boolean roomCanFitItem(int room, Symbol item) {
        assert !item.isSwitch();

        if (item.isStart()) return true;
        if (isBridgeGroup(room)) return false;
        
        Group g = data.groups.get(room);
        int objid = item.getValue();
        if (item.isBoss()) {
            // The boss takes the object id of the last dungeon, numKeys - 1, and is refused if any
            // neighbour already placed in the dungeon sits at key level 0.
            objid = numKeys - 1;
            // Don't put the boss next to a level-0 area
            for (Group ng : g.neighbors) {
                Room nbr = generator.getDungeon().get(ng.id);
                if (nbr != null && nbr.getPrecond().getKeyLevel() == 0) {
                    return false;
                }
            }
        }

        Rect2I r = data.getSafeInnerRect(g);
        OverworldObject obj = data.impObjRegistry.getDungeon(objid);
        return (r.w >= obj.getWidth() && r.h >= obj.getHeight());
    }
    
    /**
     * Integer division of the center by the scene size gives the scene cell; a center of (45,20)
     * with 16x11 scenes gives (2,1).
     */
    protected Vec2I roomSceneIndex(Room r) {
        return new Vec2I(r.getCenter().x/data.sceneWidth,
                         r.getCenter().y/data.sceneHeight);
    }
    
    protected Vec2I groupSceneIndex(Group g) {
        return new Vec2I(g.center.x/data.sceneWidth,
                         g.center.y/data.sceneHeight);
    }
    
    public IDungeonGenerator getGenerator() {
        return generator;
    }
    
    public ColorMap getColorMap() {
        return data.itemPuzzleInput;
    }
    
    /**
     * The assert checks that the doorway relation is symmetric, so either direction gives the same
     * answer.
     */
    protected boolean allowGroupsToBeAdjacent(int g1id, int g2id) {
        boolean b = allowAdjacentOneWay(g1id, g2id);
        assert allowAdjacentOneWay(g2id, g1id) == b;
        return b;
    }
    
    /**
     * True when some edge tile of g1 has a doorway whose far side lies in group g2.
     */
    protected boolean allowAdjacentOneWay(int g1id, int g2id) {
        Group g1 = data.groups.get(g1id);
        for (Vec2I xy : g1.edges) {
            Vec2I xy2 = doorwayHelper.getDoorOtherSide(xy);
            if (xy2 == null) continue;
            
            Integer g2id0 = data.getGroupPosns().get(xy2);
            assert g2id0 != null;
            if (g2id0 == g2id) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * An edge tile counts as a possible wall if a neighbour belongs to another group. Ledge and
     * straight-ledge neighbours are ignored, and a neighbour with no group id is treated as the
     * same group.
     */
    protected boolean couldBecomeWall(int id, Group g, Vec2I xy) {
        if (!g.edges.contains(xy)) return false;
        for (Vec2I xy2 : getNeighbors(xy)) {
            int id2 = id;
            Integer idTmp = data.getGroupPosns().get(xy2.x, xy2.y);
            if (idTmp != null) {
                id2 = idTmp;
            }

            if (data.getBlock(xy2.x,xy2.y).isKind("ledge") ||
                data.getBlock(xy2.x,xy2.y).isKind("straight_ledge"))
            {
                continue;
            }

            if (id2 != id) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Collects walkable tiles that cannot turn into walls and lie off the outermost one-tile ring
     * of the map.
     */
    protected Set<Vec2I> getInnerPosns(int id, Group g) {
        Set<Vec2I> s = new Vec2ISet();
        for (Vec2I xy : g.xyset) {
            if (!data.getBlock(xy.x, xy.y).isWalkable()) continue;
            if (couldBecomeWall(id, g, xy)) continue;
            // Don't let stuff be put right at the edges of the map
            if (xy.x            <= 0              || 
                xy.y            <= 0              || 
                xy.x            >= data.fullWidth-1 ||
                xy.y            >= data.fullHeight-1) continue;
            s.add(xy);
        }
        return s;
    }
    
    /**
     * A group is usable only when its inner tiles number at least MIN_GROUP_INNER_SIZE, form one
     * connected set, and at least one edge tile has a doorway.
     */
    protected boolean groupIsUseable(int id, Group g) {
        Set<Vec2I> s = getInnerPosns(id, g);
        if (s.size() < MIN_GROUP_INNER_SIZE) return false;
        if (!Util.areConnected(s)) return false;
        
        boolean hasDoorway = false;
        for (Vec2I xy : g.edges) {
            if (doorwayHelper.getDoorOtherSide(xy) != null) {
                hasDoorway = true;
                break;
            }
        }
        if (!hasDoorway) return false;
        
        return true;
    }
    
    private boolean canPlaceBridge(int bridgeIndex, JSON jbridge, Group g) {
        if (!groupIsUseable(g.id, g)) return false;
        if (!data.getBiome(g).canHostBridge()) return false;
        OverworldObject objBridge = data.impObjRegistry.get(bridgeObjId(bridgeIndex));
        if (!objBridge.isApplicableTo(data, g)) return false;
        return true;
    }
    
    /**
     * Walks a line two tiles in from the given side, testing each group only once. East starts at
     * (fullWidth-3, 2) and steps (0,1) down the column, while north starts at (2,2) and steps
     * (1,0). With no valid group the whole generation is retried; otherwise one is picked
     * uniformly.
     */
    private Group chooseBridgeGroup(int bridgeIndex, JSON jbridge) {
        Direction side = jbridge.get(JSONUtil.cEnum(Direction.class), "side");
        Vec2I posn = new Vec2I(side == Direction.E ? data.fullWidth-3 : 2,
                               side == Direction.S ? data.fullHeight-3 : 2);
        Vec2I step = new Vec2I(side.x != 0 ? 0 : 1, side.y != 0 ? 0 : 1);
        Set<Integer> addedGroups = new HashSet<Integer>();
        List<Group> possibleGroups = new ArrayList<Group>();
        while (data.inMapRange(posn)) {
            Group g = data.groups.get(data.getGroupPosns().get(posn));
            if (!addedGroups.contains(g.id)) {
                addedGroups.add(g.id);
                if (canPlaceBridge(bridgeIndex,jbridge,g)) {
                    possibleGroups.add(g);
                }
            }
            posn = posn.add(step);
        }
        if (possibleGroups.size() == 0) {
            throw new OverworldPhase.RetryException();
        }
        return RandUtil.uniformChoice(r, possibleGroups);
    }
    
    /**
     * Bridge object ids follow the dungeon ids, so bridge 0 gets numKeys and bridge 1 gets numKeys
     * + 1.
     */
    private int bridgeObjId(int bridgeIndex) {
        return numKeys + bridgeIndex;
    }
    
    @Override
    protected void runImpl() {
        
        data.itemPuzzleInput = new ColorMap();
        numKeys = data.params.blueprint
                    .get("objects").get("dungeons").size();
        // Bridge state is reset at the start of each run before the bridges are chosen.
        startGroup = null;
        endBridgeGroups = new HashSet<Integer>();
        bridgeGroups = new ArrayList<Group>();
        
        int i = 0;
        for (JSON jbridge : data.params.blueprint.get("bridges").iterateArray())
        {
            Group g = chooseBridgeGroup(i, jbridge);
            bridgeGroups.add(g);
            
            // Any number of end bridges may exist, but only one start bridge; any other keyLevel
            // aborts the run.
            if (jbridge.getInt("keyLevel") == numKeys) {
                endBridgeGroups.add(g.id);
                System.out.println("endBridge at " + g.id + " " + g.center);
            }
            else if (jbridge.getInt("keyLevel") == 0) {
                if (startGroup != null) {
                    throw new RuntimeException("Multiple keylevel=0 bridges");
                }
                startGroup = g;
            }
            else {
                throw new RuntimeException("Bridge keylevel must be 0 or " +
                        numKeys + " for this island");
            }
            
            i++;
        }
        
        // Only usable groups are painted into the color map, each under its own index, so other
        // groups get no colour.
        for (int x = 0; x < data.groups.size(); ++x) {
            Group g = data.groups.get(x);
            if (!groupIsUseable(x,g)) continue;
            for (Vec2I xy : g.xyset) {
                data.itemPuzzleInput.set(xy.x, xy.y, x);
            }
        }
        
        // The seed is drawn from r, so the whole run follows from the phase's Random. The boss
        // room is left unlocked and no goal is generated.
        try {
            constraints = new WeightedFreeformConstraints(data.itemPuzzleInput);
            constraints.setMaxKeys(numKeys);
            generator = new RoomLimitedDungeonGenerator(new StdoutLogger(),
                    r.nextLong(), constraints);
            generator.setBossRoomLocked(false);
            generator.setGenerateGoal(false);
            generator.generate();
        }
        catch (GenerationFailureException e) {
            System.out.println("Metazelda failed. Retrying from scratch...");
            throw new OverworldPhase.RetryException(e);
        }
        
        IDungeon md = data.itemPuzzle = generator.getDungeon();
        
        // Creates numKeys + 1 buckets, one for each key level from 0 to numKeys.
        data.keyLevelGroups = new ArrayList<List<Group>>(numKeys+1);
        for (int level = 0; level <= numKeys; ++level) {
            data.keyLevelGroups.add(new ArrayList<Group>());
        }
        
        // Indexed by dungeon object id. The boss fills slot numKeys - 1, the same id that
        // roomCanFitItem checked it against.
        Vec2I[] itemPos = new Vec2I[numKeys];
        for (Room r : md.getRooms()) {
            if (r.getItem() != null) {
                Symbol item = r.getItem();
                if (item.getValue() >= 0) {
                    itemPos[item.getValue()] = r.getCenter();
                }
                else if (item.isBoss()) {
                    itemPos[numKeys-1] = r.getCenter();
                }
            }
            data.keyLevelGroups.get(r.getPrecond().getKeyLevel())
                .add(data.getGroup(r));
        }
        
        // Each dungeon object is located at the group containing its item room's center.
        for (i = 0; i < numKeys; ++i) {
            data.objectLocations.put(i,
                    data.groups.get(data.getGroupPosns().get(itemPos[i])));
            
            System.out.println("Level " + (i+1) + ": " + itemPos[i]);
        }
        
        // Walks the bridges in the same order as the first loop, so bridgeGroups.get(i) is the
        // group chosen for this bridge.
        i = 0;
        for (JSON jbridge : data.params.blueprint.get("bridges").iterateArray())
        {
            jbridge.getInt("keyLevel");
            
            int objid = bridgeObjId(i);
            Group g = bridgeGroups.get(i);
            Room room = data.getRoom(g.id);
            // Bridge rooms may hold only the start symbol, which roomCanFitItem already enforces.
            if (room.getItem() != null && !room.isStart()) {
                throw new RuntimeException("MZ should not place key in a bridge group");
            }
            room.setItem(new Symbol(objid));
            data.objectLocations.put(objid, g);
            
            i++;
        }
    }

    @Override
    public void render(Graphics2D g) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setData(GenData data) {
        super.setData(data);
        doorwayHelper = new DoorwayHelper(data);
    }

    // At key level 0, a new lock is added once 12 rooms have been placed
    protected class RoomLimitedDungeonGenerator extends LinearDungeonGenerator
    {
        public RoomLimitedDungeonGenerator(ILogger logger,
                long randomSeed,
                IDungeonConstraints constraints)
        {
            super(logger, randomSeed, constraints);
        }
        
        @Override
        protected boolean shouldAddNewLock(int prevKeyLevel, int placedCount,
                int requiredCount)
        {
            // Other key levels fall back to the base generator's rule.
            if (prevKeyLevel == 0) {
                return placedCount >= 12;
            }
            else {
                return super.shouldAddNewLock(prevKeyLevel, placedCount,
                        requiredCount);
            }
        }
    }

}
