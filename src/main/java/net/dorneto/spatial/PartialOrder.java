package net.dorneto.spatial;

/**
 * Result of comparing two partially ordered values.
 */
public enum PartialOrder {
    LESS_THAN, EQUAL, GREATER_THAN, UNCOMPARABLE;

    /**
     * Greater than or equal.
     */
    public boolean ge() {
        return this == GREATER_THAN || this == EQUAL;
    }
}
