/*
 * Slides a 2x2 window over every block position and compares the four block indexes with each
 * entry of CLEANUPS. On an exact match, it resets the four blocks to the replacement indexes.
 * Matching and replacing happen in place, so later windows that overlap a changed one see the new
 * indexes.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.Random;

// Clean up incorrect ledge arrangements by replacing matching 2x2 patterns
public class LedgeCleanupPhase extends OverworldPhase {
    public LedgeCleanupPhase(Random random) {
        super(random);
    }

    /**
     * Both arrays hold four block indexes in the order (x,y), (x+1,y), (x,y+1), (x+1,y+1). The
     * asserts run only when assertions are enabled.
     */
    public static class Cleanup {
        public final int[] pattern, replacement;

        public Cleanup(int[] pattern, int[] replacement) {
            assert(pattern.length == 4);
            assert(replacement.length == 4);
            this.pattern = pattern;
            this.replacement = replacement;
        }

    }

    public static int[] patt(int... values) {
        return values;
    }

    /**
     * Block index values used in the tables; LEDGE and LNW share the value 1.
     */
    public static final int
        LEDGE = 1,
        LNW = 1,
        LN  = 2,
        LNE = 3,
        LW  = 4,
        LE  = 5,
        LSW = 6,
        LS  = 7,
        LSE = 8,
        LISE= 9,
        LISW= 10,
        LINE= 11,
        LINW= 12;

    public static final Cleanup[] CLEANUPS = {
        new Cleanup(
                patt(LS,  LS,  LEDGE,LNE),
                patt(LISW,LISE,LW,   LE)),
        new Cleanup(
                patt(LNE, LW,  LSE, LW),
                patt(LN,  LINW,LS,  LISW)),
        new Cleanup(
                patt(LSW, LSE, LN,  LN),
                patt(LW,  LE,  LINW,LINE)),
        new Cleanup(
                patt(LE,  LNW, LE,  LSW),
                patt(LINE,LN,  LISE,LS)),
    };

    /**
     * Returns the first entry whose pattern equals all four values exactly, or null if none does.
     */
    protected Cleanup match(int[] pattern) {
        for (Cleanup cleanup : CLEANUPS)
            if (Arrays.equals(cleanup.pattern, pattern))
                return cleanup;
        return null;
    }

    @Override
    protected void runImpl() throws RetryException {
        // The bounds stop one short of the map size so that x+1 and y+1 stay inside the map.
        for (int x = 0; x < data.fullWidth-1; x++) {
            for (int y = 0; y < data.fullHeight-1; y++) {
                int[] pattern = new int[4];
                for (int i = 0; i < 2; i++)
                    for (int j = 0; j < 2; j++)
                        pattern[i+j*2] = data.getBlock(x+i, y+j).getIndex();

                Cleanup cleanup = match(pattern);
                if (cleanup != null) {
                    for (int i = 0; i < 2; i++)
                        for (int j = 0; j < 2; j++)
                            data.getBlock(x+i, y+j).reset(
                                    cleanup.replacement[i+j*2]);
                }
            }
        }
    }

    @Override
    public void render(Graphics2D bi) {
    }
}
