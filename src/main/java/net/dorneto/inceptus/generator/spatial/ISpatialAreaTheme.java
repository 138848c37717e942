package net.dorneto.inceptus.generator.spatial;

/**
 * Describes an area's style: whether it is plains-like or chaotic, and its biome id.
 */
public interface ISpatialAreaTheme {
    boolean isPlainsLike();
    boolean isChaotic();
    String getBiomeId();
}
