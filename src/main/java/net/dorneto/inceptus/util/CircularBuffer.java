/*
 * Keeps the last N added values in a fixed ring and checks whether the most recent ones equal a
 * given sequence.
 */
package net.dorneto.inceptus.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CircularBuffer<T> {
    private List<T> buffer;
    private int pos;

    public CircularBuffer(int size) {
        buffer = new ArrayList<T>(size);
        // Pre-filling with nulls gives set() in add a valid index from the start; size must be
        // positive, since add takes a modulus by it.
        while (buffer.size() < size) {buffer.add(null);}
        pos = 0;
    }

    public void add(T x) {
        buffer.set(pos, x);
        pos = (pos+1) % buffer.size();
    }

    /*
     * Compares seq with the last seq.size() elements added, oldest first.
     */
    public boolean endsWith(List<T> seq) {
        for (int i = 0; i < seq.size(); ++i) {
            // pos is the next write slot, so matching starts seq.size() slots back, and adding
            // buffer.size() keeps the index non-negative while seq is no longer than the buffer;
            // size 4, pos 1 and two items give indexes 3 then 0.
            int idx = (pos-seq.size()+i+buffer.size())%buffer.size();
            T x = buffer.get(idx);
            T y = seq.get(i);
            if (x == null && y != null) return false;
            if (x != null && !x.equals(y)) return false;
        }
        return true;
    }

    public boolean endsWith(T[] seq) {
        return endsWith(Arrays.asList(seq));
    }
}
