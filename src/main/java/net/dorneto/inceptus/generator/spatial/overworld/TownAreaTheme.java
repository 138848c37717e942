/*
 * Area theme for town groups that takes its plains-likeness and biome id from the biome it wraps
 * but never reports chaos. The wrapped biome can be replaced through the setter.
 */
package net.dorneto.inceptus.generator.spatial.overworld;

import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.spatial.ISpatialAreaTheme;

public class TownAreaTheme implements ISpatialAreaTheme {

    protected Biome parentBiome;
    
    public TownAreaTheme(Biome parentBiome) {
        this.parentBiome = parentBiome;
    }
    
    public Biome getParentBiome() {
        return parentBiome;
    }
    
    public void setParentBiome(Biome parentBiome) {
        this.parentBiome = parentBiome;
    }
    
    @Override
    public boolean isPlainsLike() {
        return parentBiome.isPlainsLike();
    }

    @Override
    public String getBiomeId() {
        return parentBiome.getBiomeId();
    }

    @Override
    public boolean isChaotic() {
        // Always false, whatever the wrapped biome reports.
        return false;
    }

}
