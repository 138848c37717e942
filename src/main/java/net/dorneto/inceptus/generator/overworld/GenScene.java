/*
 * Records one scene cell's grid position, its biome and the groups placed in it, starting with an
 * empty group list.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.inceptus.generator.Biome;

public class GenScene {
    public int x;
    public int y;
    public List<Group> subscenes;
    public Biome biome;

    public GenScene(int x, int y) {
        this.x = x;
        this.y = y;
        subscenes = new ArrayList<Group>();
    }
}
