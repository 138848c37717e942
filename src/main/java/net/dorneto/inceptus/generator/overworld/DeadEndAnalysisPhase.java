/*
 * Fills data.deadEnds by checking each group's puzzle room; data.itemPuzzle must be set before
 * this phase runs.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Random;

import net.dorneto.metazelda.Condition;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;

/**
 * Collects the groups whose puzzle room has exactly one edge that is
 * passable under the room's precondition.
 */
public class DeadEndAnalysisPhase extends OverworldPhase {

    public DeadEndAnalysisPhase(Random r) {
        super(r);
    }

    /**
     * A room without a condition passes only unlocked edges; a room with one passes unlocked edges
     * and those whose symbol it implies.
     */
    protected boolean implies(Condition cond, Symbol s) {
        return (cond == null && s == null) || (
                cond != null && (s == null || cond.implies(s)));
    }

    protected int countEdges(Room room) {
        int n = 0;
        for (Edge e: room.getEdges()) {
            if (implies(room.getPrecond(), e.getSymbol()))
                ++n;
        }
        return n;
    }

    @Override
    protected void runImpl() throws RetryException {
        data.deadEnds = new ArrayList<Group>();
        for (Group g: data.groups) {
            Room room = data.itemPuzzle.get(g.id);
            // Groups without a puzzle room are never dead ends.
            if (room != null && countEdges(room) == 1)
                data.deadEnds.add(g);
        }
    }

    @Override
    public void render(Graphics2D g) {
    }
}
