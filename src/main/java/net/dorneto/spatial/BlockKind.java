package net.dorneto.spatial;

/**
 * The properties of one kind of cell. Kinds are compared by identity.
 */
public class BlockKind {

    /**
     * How a kind may spread next to others. DISALLOWED kinds never spread.
     */
    public enum Adjacency {
        PERMITTED, DISALLOWED, PREFERRED
    }

    public final Adjacency adjacency;
    /** Chance and weight of spreading; 0 never spreads. */
    public final double growthRate;
    /** Impassable. */
    public final boolean blocks;
    /** Counts as a wall. */
    public final boolean providesWall;
    /** Zones may grow into it and spreading may overwrite it. */
    public final boolean writable;
    /** Must keep at least one open cardinal neighbour. */
    public final boolean requiresAdjacentFloor;
    /** Crossed by jumping, so it needs floor on the far side. */
    public final boolean requiresOppositeFloor;
    /** Turns into floor once its key is used. */
    public final boolean providesFloor;
    /** The key that removes or passes it, or null. */
    public final KeyItem key;

    public BlockKind(Adjacency adjacency, double growthRate, boolean blocks,
            boolean providesWall, boolean writable,
            boolean requiresAdjacentFloor, boolean requiresOppositeFloor,
            boolean providesFloor, KeyItem key) {
        this.adjacency = adjacency;
        this.growthRate = growthRate;
        this.blocks = blocks;
        this.providesWall = providesWall;
        this.writable = writable;
        this.requiresAdjacentFloor = requiresAdjacentFloor;
        this.requiresOppositeFloor = requiresOppositeFloor;
        this.providesFloor = providesFloor;
        this.key = key;
    }

    /**
     * True for kinds standing for cells outside the scene; scenes ignore writes of them.
     */
    public boolean isExternal() {
        return false;
    }
}
