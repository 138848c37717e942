/*
 * Holds a zone's cells, its edge cells, its doors and its lock. It also caches shapes derived from
 * them on first request: the interior cells (positions minus edges), the bounding box, the largest
 * rectangle of interior cells, and that rectangle shrunk by one on each side. The caches are never
 * cleared, so they reflect the sets as they stood when first asked for. Zones are ordered by their
 * lock keys, and a zone without a key ranks lower.
 */
package net.dorneto.spatial;

import java.util.Set;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.gameutil.algorithms.MaximalRectangle;
import net.dorneto.spatial.util.PartiallyComparable;

public class Zone implements PartiallyComparable<Zone> {
    
    public final IScene scene;

    // Sets of coordinates
    public final Set<Vec2I> positions;
    public final Set<Vec2I> edges;
    public final Set<Vec2I> doors;
    public final LockKind lock;
    
    public boolean growing;
    
    protected IExit exit;
    
    private Set<Vec2I> internal;
    private Rect2I boundingBox;
    private Rect2I internalBox;
    private Rect2I safeInternalBox;
    
    /**
     * A new zone starts as a single cell that is at the same time its position, its edge and its
     * door.
     */
    public Zone(IScene scene, Vec2I coords, LockKind lock) {
        this.scene = scene;
        positions = new Vec2ISet();
        edges = new Vec2ISet();
        doors = new Vec2ISet();
        positions.add(coords);
        edges.add(coords);
        doors.add(coords);
        this.lock = lock;
        
        growing = false;
        this.exit = null;
    }

    public Zone(IScene scene, IExit exit) {
        this(scene, exit.getPosition(scene), exit.getLock());
        this.exit = exit;
    }
    
    /**
     * Copies the three sets into new sets but leaves the cached shapes empty, so the copy computes
     * its own.
     */
    public Zone(Zone source) {
        scene = source.scene;
        positions = new Vec2ISet(source.positions);
        edges = new Vec2ISet(source.edges);
        doors = new Vec2ISet(source.doors);
        lock = source.lock;
        growing = source.growing;
        exit = source.exit;
    }
    
    public IExit getExit() {
        return exit;
    }
    
    @Override
    public PartialOrder compareTo(Zone o) {
        // A zone without a lock key is LESS_THAN any other zone, including another keyless one.
        if (lock == null || lock.key == null)
            return PartialOrder.LESS_THAN;
        else if (o.lock == null || o.lock.key == null)
            return PartialOrder.GREATER_THAN;
        return lock.key.compareTo(o.lock.key);
    }
    
    public Set<Vec2I> internalPositions() {
        if (internal == null) {
            internal = new Vec2ISet(positions);
            internal.removeAll(edges);
        }
        return internal;
    }
    
    /**
     * Scans every position for the lowest and highest x and y and builds an inclusive rectangle
     * from them.
     */
    private Rect2I computeBoundingBox() {
        int loX = Integer.MAX_VALUE;
        int hiX = Integer.MIN_VALUE;
        int loY = Integer.MAX_VALUE;
        int hiY = Integer.MIN_VALUE;
        for (Vec2I pos: positions) {
            if (pos.x < loX) loX = pos.x;
            if (pos.x > hiX) hiX = pos.x;
            if (pos.y < loY) loY = pos.y;
            if (pos.y > hiY) hiY = pos.y;
        }
        return Rect2I.fromExtremesInclusive(new Vec2I(loX, loY), new Vec2I(hiX, hiY));
    }
    
    public Rect2I getBoundingBox() {
        if (boundingBox == null)
            boundingBox = computeBoundingBox();
        return boundingBox;
    }
    
    public Rect2I getInternalBox() {
        if (internalBox == null) {
            final int size = internalPositions().size();
            // An interior of 0 or 1 cells gets a fresh rectangle that is not cached. Larger
            // interiors are solved once by MaximalRectangle within the bounding box, and the
            // result is stored.
            switch (size) {
            case 0:
                return new Rect2I(0,0,0,0);
            case 1:
                Vec2I pos = internalPositions().iterator().next();
                return Rect2I.fromExtremesInclusive(pos,  pos);
            default:
                MaximalRectangle mr = new MaximalRectangle(internalPositions(), getBoundingBox());
                internalBox = mr.solve();
            }
        }
        return internalBox;
    }
    
    public Rect2I getSafeInternalBox() {
        if (safeInternalBox == null) {
            Rect2I internalBox = getInternalBox();
            // Only an interior box larger than 2 in both width and height gets an inset box.
            // Otherwise null is returned, and since null is not cached, the check runs again on
            // every call.
            if (internalBox.size().x > 2 && internalBox.size().y > 2)
                safeInternalBox = Rect2I.fromExtremes(
                        internalBox.topLeft().add(1, 1),
                        internalBox.bottomRight().add(-1, -1));
        }
        return safeInternalBox;
    }

}
