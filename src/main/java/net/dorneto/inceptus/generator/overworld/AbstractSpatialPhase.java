/*
 * Runs a subclass step once for each overworld group that has a puzzle room, passing that group's
 * spatial generator. Before each handleGroup call it sets the render box to the group's tiles and
 * stores the group and generator in fields, so the getters and rendering reflect the group in
 * progress. A RetryException from handleGroup ends the loop and propagates.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.inceptus.generator.spatial.overworld.OverworldSpatialGenerator;
import net.dorneto.metazelda.Room;

public abstract class AbstractSpatialPhase
        extends AbstractPostTerrainPhase {
    protected OverworldSpatialGenerator gen;
    protected Group group;

    public AbstractSpatialPhase(Random r) {
        super(r);
    }

    protected void runImpl() throws RetryException {
        for (Group group : data.groups) {
            Room room = data.itemPuzzle.get(group.id);
            // Groups without a room are skipped and leave the current group, generator and render
            // box unchanged.
            if (room == null) continue;

            OverworldSpatialGenerator gen = data.spatialGenerators.get(group.id);

            setRenderCoords(group.xyset);
            setCurrentGenerator(gen);
            setCurrentGroup(group);

            handleGroup(group, gen);
        }
    }

    public void setCurrentGroup(Group group) {
        this.group = group;
    }

    public Group getCurrentGroup() {
        return group;
    }

    public void setCurrentGenerator(OverworldSpatialGenerator gen) {
        this.gen = gen;
    }

    public OverworldSpatialGenerator getCurrentGenerator() {
        return gen;
    }

    /**
     * Called once per roomed group after the fields are set, so implementations may use either the
     * arguments or the getters.
     */
    protected abstract void handleGroup(Group g,
            OverworldSpatialGenerator gen) throws RetryException;
}
