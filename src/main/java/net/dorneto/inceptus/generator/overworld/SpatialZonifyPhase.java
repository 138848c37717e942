/*
 * Zones a group by running zonify and combineZones from one backup until the stylist accepts the
 * partial design and the path check passes, for up to MAX_ATTEMPTS tries, and logs how many tries
 * it took.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.inceptus.generator.spatial.overworld.OverworldSpatialGenerator;

public class SpatialZonifyPhase extends AbstractSpatialPhase {
    private static final int MAX_ATTEMPTS = 100;

    public SpatialZonifyPhase(Random r) {
        super(r);
    }

    protected boolean check(OverworldSpatialGenerator gen) {
        // Because of &&, checkPaths is skipped whenever the stylist rejects the design.
        return gen.getStylist().partialDesignIsOK(gen.getScene()) &&
            gen.checkPaths();
    }

    @Override
    protected void handleGroup(Group g, OverworldSpatialGenerator gen)
        throws RetryException
    {
        gen.createBackup();
        int i;
        for (i = 0; i < MAX_ATTEMPTS; ++i) {
            gen.zonify();
            gen.combineZones();
            if (check(gen)) {
                break;
            }
            // The restore runs only after a failed check, so a passing result stays in place after
            // the break.
            gen.restoreBackup();
        }

        logStats("SpatialZonifyPhase attempts: " + Integer.toString(i));

        softAssert(i < MAX_ATTEMPTS || check(gen));
    }
}
