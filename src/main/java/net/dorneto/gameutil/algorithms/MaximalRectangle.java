/*
 * Finds the largest-area rectangle fully covered by the given points. The points are marked in a
 * grid relative to the bounds' top-left corner. Columns are then swept from right to left, and for
 * each column a per-row run-length histogram is scanned with a stack, as in the
 * largest-rectangle-in-histogram method.
 */
package net.dorneto.gameutil.algorithms;

import java.util.Set;
import java.util.Stack;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;

/**
 * Finds the largest rectangle made up entirely of the given points within
 * the given bounds.
 */
public class MaximalRectangle {

    final Vec2I offs;
    final int[][] map;
    final int[] cache;

    final int M, N;

    public MaximalRectangle(Set<Vec2I> points, Rect2I bounds) {
        offs = bounds.topLeft();
        N = bounds.width();
        M = bounds.height();
        map = new int[N][M];

        for (Vec2I p: points) {
            // Each point must lie inside bounds, or the grid index is out of range and an
            // ArrayIndexOutOfBoundsException is thrown.
            map[p.x - offs.x][p.y - offs.y] = 1;
        }
        cache = new int[M+1]; // +1 cause last row is always 0
    }

    private void updateCache(int x) {
        // After processing column x, cache[y] counts the consecutive filled cells starting at x
        // and running toward larger x in row y; one empty cell resets it to 0.
        for (int y = 0; y < M; y++) {
            if (map[x][y] != 0) {
                cache[y]++;
            } else {
                cache[y] = 0;
            }
        }
    }

    public Rect2I solve() {
        Vec2I cornerBL = null, cornerTR = null;
        int maxarea = -1;

        Stack<Vec2I> stack = new Stack<Vec2I>();
        int w;
        for (int x = N-1; x >= 0; x--) {
            updateCache(x);

            w = 0;
            for (int y = 0; y <= M; y++) {
                if (cache[y] > w) {
                    // A stack entry records the row where a longer run began and the run length in
                    // force before it; since cache[M] stays 0, reaching y == M pops every open
                    // entry.
                    stack.push(new Vec2I(y, w));
                    w = cache[y];
                }

                if (cache[y] < w) {
                    int y0, w0;
                    // For example, with cache [2,2,0] the entry pushed at y=0 is popped at y=2,
                    // giving area 2*2=4 and corners (x,0) and (x+1,1).
                    do {
                        Vec2I yw = stack.pop();
                        y0 = yw.x;
                        w0 = yw.y;
                        if (w * (y - y0) > maxarea) {
                            maxarea = w * (y - y0);
                            cornerBL = new Vec2I(x, y0);
                            cornerTR = new Vec2I(x+w-1, y-1);
                        }
                        w = w0;
                    } while (cache[y] < w);
                    w = cache[y];
                    if (w != 0) {
                        stack.push(new Vec2I(y0, w0));
                    }
                }
            }
        }
        assert cornerBL != null && cornerTR != null && maxarea >= 0;
        return Rect2I.fromExtremesInclusive(cornerBL.add(offs), cornerTR.add(offs));
    }
}
