/*
 * Lists the dungeon and cave themes, each tied to a biome id, and resolves names to biomes.
 * fromName accepts a theme name in any letter case and maps it to that theme's biome; when no
 * theme matches, the name goes straight to Biome.fromName.
 */
package net.dorneto.inceptus.generator.dungeon;

import net.dorneto.inceptus.generator.Biome;

public enum Theme {
    LEVEL("dungeon_misc_level"),
    CAVE_LEVEL("dungeon_cave_level"),
    WATER_LEVEL("dungeon_water_level"),
    DARK_LEVEL("dungeon_dark_level"),
    JUNGLE_LEVEL("dungeon_jungle_level"),
    BUILT_LEVEL("dungeon_built_level"),
    ACTUAL_CAVE("cave_normal"),
    ICE_CAVE("cave_ice"),
    GLITCH_CAVE("cave_glitch"),
    ;

    private final String biomeId;

    private Theme(String biome) {
        biomeId = biome;
    }

    public String getBiomeId() {
        return biomeId;
    }

    public Biome getBiome() {
        return Biome.fromName(biomeId);
    }

    public static Biome fromName(String name) {
        try {
            return Biome.fromName(valueOf(name.toUpperCase()).getBiomeId());
        } catch (IllegalArgumentException e) {
            return Biome.fromName(name);
        }
    }
}
