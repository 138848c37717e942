/*
 * Holds Vec2I values in a LinkedHashSet, so iteration follows insertion order. The int-coordinate
 * shortcuts wrap x and y in a new Vec2I before delegating. The copy constructor sorts unordered
 * input first, so first() is reproducible.
 */
package net.dorneto.gameutil;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Set implementation for Vec2I that maintains insertion order.
 */
public class Vec2ISet extends LinkedHashSet<Vec2I> {

    public Vec2ISet() {
        super();
    }

    public Vec2ISet(Collection<? extends Vec2I> c) {
        super(ensureOrderedCollection(c));
    }

    public boolean contains(int x, int y) {
        return contains(new Vec2I(x,y));
    }

    public void add(int x, int y) {
        add(new Vec2I(x,y));
    }

    public void remove(int x, int y) {
        remove(new Vec2I(x,y));
    }

    /**
     * Get deterministically the first member
     */
    public Vec2I first() {
        Iterator<Vec2I> it = iterator();
        if (it.hasNext()) return it.next();
        throw new NoSuchElementException();
    }

    /**
     * Ensure that Collection has a predictable order
     */
    private static<T extends Vec2I> Collection<T>
    ensureOrderedCollection(Collection<T> c) {
        // Sorted and linked sets already iterate in a fixed order and pass through unchanged; any
        // other collection, such as a HashSet, is copied into a TreeSet and so follows its natural
        // ordering.
        if (c instanceof SortedSet || c instanceof LinkedHashSet) {
            return c;
        }
        return new TreeSet<T>(c);
    }
}
