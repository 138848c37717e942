package net.dorneto.spatial;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.spatial.util.PartiallyComparable;
import net.dorneto.spatial.util.SceneUtil;

/**
 * How a zone is closed off: its doors get lockTile and its other edges wallTile. The rates steer
 * how the zone grows. Locks are compared by identity.
 */
public class LockKind implements PartiallyComparable<LockKind> {
    public final String name;
    public final double introductionRate;
    /** Chance that the zone grows at all, and its weight when a zone is picked to grow. */
    public final double zoneGrowthRate;
    /** Chance that a newly grown edge cell becomes a door. */
    public final double doorRate;
    /** Growth steps made at once when the zone is set up. */
    public final int guaranteedExpansions;
    /** May be null. */
    public final KeyItem key;
    /** Either tile may be null, and placing it then does nothing. */
    public final BlockKind lockTile;
    public final BlockKind wallTile;

    public LockKind(String name, double introductionRate, double zoneGrowthRate,
            double doorRate, int guaranteedExpansions, KeyItem key,
            BlockKind lockTile, BlockKind wallTile) {
        this.name = name;
        this.introductionRate = introductionRate;
        this.zoneGrowthRate = zoneGrowthRate;
        this.doorRate = doorRate;
        this.guaranteedExpansions = guaranteedExpansions;
        this.key = key;
        this.lockTile = lockTile;
        this.wallTile = wallTile;
    }

    public void placeLock(IScene scene, Vec2I pos) throws RetryException {
        place(scene, pos, lockTile);
    }

    public void placeWall(IScene scene, Vec2I pos) throws RetryException {
        place(scene, pos, wallTile);
    }

    /**
     * A position outside the scene cannot be written, so the attempt is retried.
     */
    private void place(IScene scene, Vec2I pos, BlockKind tile) throws RetryException {
        if (!SceneUtil.withinScene(scene, pos))
            throw new RetryException();
        if (tile != null)
            scene.set(pos, tile);
    }

    public boolean requiresOppositeFloor() {
        return lockTile != null && lockTile.requiresOppositeFloor;
    }

    public boolean requiresAdjacentFloor() {
        return lockTile != null && lockTile.requiresAdjacentFloor;
    }

    public boolean providesFloor() {
        return lockTile != null && lockTile.providesFloor;
    }

    /**
     * Compares the keys. A lock without a key is below any keyed lock and equal to another
     * keyless one.
     */
    @Override
    public PartialOrder compareTo(LockKind o) {
        if (key == null)
            return o.key == null ? PartialOrder.EQUAL : PartialOrder.LESS_THAN;
        if (o.key == null)
            return PartialOrder.GREATER_THAN;
        return key.compareTo(o.key);
    }
}
