package net.dorneto.inceptus.generator.overworld;

import net.dorneto.gameutil.MatrixD;

/**
 * Helpers that build terrain height matrices.
 */
public strictfp class ArtificialTerrain {

    /**
     * Blends each base value toward -1 (noise below 0.5) or 1 (noise at or
     * above 0.5), weighted by how far the noise value is from 0.5.
     *
     * @param base base values
     * @param noise blend weights
     * @return combined data
     */
    public static MatrixD combine(MatrixD base, MatrixD noise) {
        assert base.getCols() == noise.getCols();
        assert base.getRows() == noise.getRows();
        // The asserts above guarantee base and noise have the same shape, so mixing their column
        // and row counts is consistent.
        MatrixD result = new MatrixD(base.getCols(), noise.getRows());
        for (int x=0; x<result.getCols(); ++x) {
            for (int y=0; y<result.getRows(); ++y) {
                double g; int sign;
                // For example, noise 0.25 gives g 0.5 and base*0.5-0.5; noise 0.5 returns base
                // unchanged; noise 0 gives -1 and noise 1 gives 1.
                if (noise.get(x,y) < 0.5) {
                    g = 1-2*noise.get(x,y);
                    sign = -1;
                } else {
                    g = (noise.get(x,y)-0.5)*2;
                    sign = 1;
                }
                result.set(x, y,
                        base.get(x,y)*(1-g) + sign*g);
            }
        }
        return result;
    }

    /**
     * Creates a slope where each value is the distance to the point
     * (width/2, height), divided by the distance from that point to (0, 0).
     *
     * @param width Number of columns
     * @param height Number of rows
     * @return Gradient
     */
    public static MatrixD makeConicalSlope(int width, int height) {
        MatrixD slope = new MatrixD(width, height);
        // The peak point lies one row below the last row. For example, width 10 and height 4 put
        // it at (5,4) with maxDist sqrt(41)≈6.40. Then (0,0) gives exactly 1 and (5,3) gives about
        // 0.156.
        int cx = width / 2;
        int cy = height;
        double maxDist = Math.sqrt(cx*cx + cy*cy);
        for (int x=0; x<width; ++x) {
            for (int y=0; y<height; ++y) {
                int dx = cx-x;
                int dy = cy-y;
                slope.set(x, y, Math.sqrt(dx*dx + dy*dy) / maxDist);
            }
        }
        return slope;
    }
}
