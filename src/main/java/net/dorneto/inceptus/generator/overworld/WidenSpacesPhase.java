/*
 * Coarsens the terrain height map into flat SRATEX by SRATEY tiles. runImpl steps over the matrix
 * block by block and computes one value per block with the sampler selected by sampleMethod. It
 * then writes that value into every in-bounds cell of the block. strictfp keeps the floating-point
 * results identical across platforms.
 */
package net.dorneto.inceptus.generator.overworld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.dorneto.gameutil.MatrixD;

public strictfp class WidenSpacesPhase extends TerrainPhase {

    public static final int SRATEX = 4;
    public static final int SRATEY = 4;

    protected static strictfp enum SampleMethod {
        MAX, MEDIAN, MEAN, MIN
    }

    protected SampleMethod sampleMethod = SampleMethod.MEDIAN;

    public WidenSpacesPhase(Random r) {
        super(r);
    }

    protected double takeSample_max(int x, int y) {
        MatrixD m = data.terrain;
        double max = m.get(x,y);
        for (int i = 0; i < SRATEX; ++i) {
            for (int j = 0; j < SRATEY; ++j) {
                max = Math.max(max, m.get(x+i,y+j));
            }
        }
        return max;
    }

    protected double takeSample_min(int x, int y) {
        MatrixD m = data.terrain;
        double max = m.get(x,y);
        for (int i = 0; i < SRATEX; ++i) {
            for (int j = 0; j < SRATEY; ++j) {
                max = Math.min(max, m.get(x+i,y+j));
            }
        }
        return max;
    }

    protected double takeSample_median(int x, int y) {
        MatrixD m = data.terrain;
        // Counts how often each exact value occurs among the block's in-bounds cells; the TreeMap
        // keeps its keys in ascending order.
        final Map<Double,Integer> samples = new TreeMap<Double,Integer>();
        for (int i = 0; i < SRATEX; ++i) {
            for (int j = 0; j < SRATEY; ++j) {
                if (x+i < m.getCols() && y+j < m.getRows()) {
                    double v = m.get(x+i,y+j);
                    if (samples.containsKey(v))
                        samples.put(v, samples.get(v)+1);
                    else
                        samples.put(v, 1);
                }
            }
        }
        List<Double> uqval = new ArrayList<Double>(samples.keySet());
        // Sorts the distinct values by count, ascending; Collections.sort is stable, so values
        // with equal counts keep their ascending order.
        Collections.sort(uqval, new Comparator<Double>() {
            public strictfp int compare(Double d1, Double d2) {
                if (samples.get(d1) < samples.get(d2))
                    return -1;
                else if (samples.get(d1) > samples.get(d2))
                    return 1;
                else {
                    assert(samples.get(d1) == samples.get(d2));
                    return 0;
                }
            }
        });
        // The last element is the most frequent value, and among tied values the largest one:
        // counts {1.0:6, 2.0:5, 3.0:5} give 1.0, and without the 1.0 cells the result would be
        // 3.0.
        assert(uqval.size() > 0);

        // TODO(strict): Is TreeMap iteration order portably strict?
        return uqval.get(uqval.size()-1);
    }

    protected double takeSample_mean(int x, int y) {
        MatrixD m = data.terrain;
        double sum = 0.0;
        int as = 0;
        for (int i = 0; i < SRATEX; ++i) {
            for (int j = 0; j < SRATEY; ++j) {
                sum += m.get(x+i,y+j);
                as++;
            }
        }
        assert(as != 0);
        return sum/as;
    }

    protected double takeSample(int x, int y) {
        switch (sampleMethod) {
        case MAX:
            return takeSample_max(x,y);
        case MEDIAN:
            return takeSample_median(x,y);
        case MEAN:
            return takeSample_mean(x,y);
        case MIN:
            return takeSample_min(x,y);
        default:
            throw new RuntimeException("Unknown sampling method");
        }
    }

    @Override
    protected void runImpl() {
        MatrixD m = data.terrain;

        // Each block is sampled before any of its cells are written, and the blocks do not
        // overlap, so every sample reads only unmodified values.
        for (int x = 0; x < m.getCols(); x += SRATEX) {
            for (int y = 0; y < m.getRows(); y += SRATEY) {
                double newval = takeSample(x,y);
                for (int i = 0; i < SRATEX; ++i)
                    for (int j = 0; j < SRATEY; ++j)
                        if (x+i < m.getCols() && y+j < m.getRows())
                            m.set(x+i,y+j,newval);
            }
        }
    }

}
