/*
 * Runs the spatial room generator over one overworld group, editing the world map in place instead
 * of building a standalone room. The constructor wires the client, block mapping and
 * OverworldScene together, and whole-room generate is refused. setupExits derives exits from
 * doorways, picks the parent exit, resets the base generator and then reshapes the resulting
 * zones. The other pipeline steps are the base behaviour, except that guaranteed expansions are
 * off and the step count is halved.
 */
package net.dorneto.inceptus.generator.spatial.overworld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.overworld.DoorwayHelper;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.generator.overworld.OverworldPhase;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.PathChecker;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.RoomGenerator;
import net.dorneto.spatial.Zone;
import net.dorneto.spatial.Zonifier;
import net.dorneto.spatial.util.SceneUtil;

public class OverworldSpatialGenerator extends RoomGenerator {

    protected GenData data;
    protected Group group;
    protected OverworldSpatialClient client;
    protected OverworldScene owscene;
    protected OverworldBlockMapping mapping;
    
    public OverworldSpatialGenerator(Random r, GenData data, Group group) {
        super(r);
        this.data = data;
        this.group = group;
        
        this.client = new OverworldSpatialClient(r, data, group);
        this.mapping = new OverworldBlockMapping(client);
        // The base scene field and the typed owscene field point at the same object, so base code
        // and getScene see the same scene.
        this.scene = this.owscene = new OverworldScene(this, mapping, data, group);
        this.reinitZonerOnPathCheckFailure = false;
    }
    
    @Override
    public OverworldSceneStylist getStylist() {
        return new OverworldSceneStylist(client);
    }
    
    /**
     * Overworld groups are built through setupExits and the separate pipeline steps instead.
     */
    @Override
    public void generate(IScene scene) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public OverworldScene getScene() {
        return owscene;
    }
    
    public void createBackup() {
        owscene.createBackup();
    }
    
    public void restoreBackup() {
        owscene.reset();
    }
    
    public List<Vec2I> getAccessibleFloorPositions() {
        return new PathChecker(scene).getAccessibleFloorPositions();
    }
    
    protected LockKind getLockKind(int targetGroup) {
        DoorwayHelper dh = new DoorwayHelper(data);
        GameItem ik = dh.getLockNeeded(group.id, targetGroup);
        // No item from the doorway helper means the doorway is unlocked.
        if (ik == null) return mapping.NULL_LOCK;
        return mapping.getLockKind(ik);
    }
    
    /**
     * Requires an item-puzzle room for the group. Exits must be stored before super.reset, and the
     * zones handled afterwards are those present once it has run.
     */
    public void setupExits() {
        DoorwayHelper dh = new DoorwayHelper(data);
        
        List<OverworldScene.Exit> exits = new ArrayList<OverworldScene.Exit>();
        
        // Each doorway cell on the group's edge gives one exit: the cell across it names the
        // target group and the direction, and the doorway's position is converted to local
        // coordinates.
        for (Vec2I dpos: CollectionUtil.intersectionVec2I(data.doorways, group.edges)) {
            Vec2I doorOut = dh.getDoorOtherSide(dpos);
            assert doorOut != null;
            Integer grpOut = (Integer) data.getGroupPosns().get(doorOut);
            assert grpOut != null;
            exits.add(new OverworldScene.Exit(grpOut, dpos.getDirectionTo(doorOut),
                    dpos.subtract(owscene.bounds.topLeft()), getLockKind(grpOut)));
        }
        
        // Sorts exits by lock order; Collections.sort is stable, so exits with equal locks keep
        // their doorway order.
        Collections.sort(exits, new Comparator<OverworldScene.Exit>() {
            public int compare(OverworldScene.Exit o1, OverworldScene.Exit o2) {
                switch (o1.getLock().compareTo(o2.getLock())) {
                case LESS_THAN: return -1;
                case GREATER_THAN: return 1;
                default: return 0;
                }
            }
        });
        
        Room room = data.itemPuzzle.get(group.id);
        assert room != null;
        
        Room parent = room.getParent();
        if (parent != null) {
            // The parent exit is the first exit, in sorted order, that leads to the puzzle
            // parent's group.
            for (OverworldScene.Exit exit: exits) {
                if (exit.getTargetId() == parent.id) {
                    owscene.parentExit = exit;
                    break;
                }
            }
            assert owscene.parentExit != null;
        }
        else {
            // No parent: start from the internal position nearest the group center
            Vec2I nearestInternal = null;
            double dist = Double.MAX_VALUE;
            for (Vec2I v: group.xyset) {
                if (!group.edges.contains(v) && group.center.distance(v) < dist) {
                    nearestInternal = v;
                    dist = group.center.distance(v);
                }
            }
            OverworldPhase.softAssert(nearestInternal != null);
            OverworldScene.Exit startExit = new OverworldScene.Exit(group.id, Direction.N,
                    new Vec2I(nearestInternal.x - owscene.bounds.x, nearestInternal.y - owscene.bounds.y),
                    mapping.NULL_LOCK);
            owscene.parentExit = startExit;
            // The synthetic start exit is also added to the list, so it receives a zone like any
            // other exit.
            exits.add(startExit);
        }
        
        owscene.exits = exits.toArray(new OverworldScene.Exit[]{});
        
        super.reset();
        
        // Clean up each zone before growing it
        for (Zone z : owscene.getZones()) {
            zoner.cleanUpZone(z);
            
            // If there's no lock needed, ignore it
            if (z.lock == mapping.NULL_LOCK) continue;
            
            // Otherwise, grow the zone into all the remaining edges
            for (Vec2I pos : new ArrayList<Vec2I>(z.edges)) {
                if (!zoner.growZone(z, pos)) {
                    // if it fails and the edge is the exit, try growing once more
                    if (pos.equals(z.getExit().getPosition(scene))) {
                        zoner.growZone(z, pos);
                    }
                    // An edge that still cannot grow and is not the exit is walled off in the
                    // world map and dropped from the zone's edges, doors and positions.
                    if (!pos.equals(z.getExit().getPosition(scene))) {
                        // Wall this position off
                        data.placeDefaultWall(pos.x + owscene.bounds.x,
                                pos.y + owscene.bounds.y);
                        z.edges.remove(pos);
                        z.doors.remove(pos);
                        z.positions.remove(pos);
                    }
                }
            }
        }
        
        // Add a zone for each exit not yet inside one
        for (OverworldScene.Exit exit : owscene.getExits()) {
            Vec2I p = exit.getPosition(owscene);
            Zone z = SceneUtil.zoneContaining(owscene, p, null);
            if (z == null) {
                z = new Zone(owscene, exit);
                // addZone also pulls in the doorway cells that lead to this exit's target.
                owscene.addZone(z);
            }
        }
    }
    
    @Override
    public void zonify() {
        super.zonify();
    }
    
    @Override
    public void combineZones() {
        super.combineZones();
    }
    
    @Override
    public boolean checkPaths() {
        return super.checkPaths();
    }
    
    @Override
    public void identifyNeutralZones() {
        super.identifyNeutralZones();
    }
    
    @Override
    public void tile() throws RetryException {
        super.tile();
    }
    
    @Override
    public void style() throws RetryException {
        super.style();
    }
    
    @Override
    public void fullSpread() {
        super.fullSpread();
    }
    
    @Override
    protected void customZonerInit(Zonifier zonifier) {
        super.customZonerInit(zonifier);
        // Do custom initialisation on the zonifier
        zonifier.setDoGuaranteedExpansions(false);
    }
    
    @Override
    protected int chooseNumSteps() {
        int n = super.chooseNumSteps();
        // Integer division, so a base count of 7 becomes 3.
        return n / 2;
    }
    
    /**
     * Position is in local scene coordinates; returns whatever zone the zonifier reports, or null.
     */
    public Zone getZoneContaining(Vec2I pos) {
        return zoner.zoneContaining(pos, null);
    }
}
