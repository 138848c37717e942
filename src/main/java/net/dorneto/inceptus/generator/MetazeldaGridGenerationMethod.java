/*
 * Generation method that only wraps an IDungeonGenerator and returns it from get().
 */
package net.dorneto.inceptus.generator;

import net.dorneto.metazelda.generators.IDungeonGenerator;

public class MetazeldaGridGenerationMethod implements PartGenerator.IGenerationMethod {
    protected IDungeonGenerator gen;
    public MetazeldaGridGenerationMethod(IDungeonGenerator gen) {
        this.gen = gen;
    }
    public IDungeonGenerator get() { return gen; }
}
