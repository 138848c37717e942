/*
 * Stores a fixed grid in one flat array, with cell (x,y) at y*cols+x, so iteration and fill walk
 * rows top to bottom. Cells start null, and size counts every cell whatever it holds.
 */
package net.dorneto.gameutil;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Fixed-size grid of cols (x extent) by rows (y extent). As a Collection it holds every cell,
 * nulls included, row by row.
 */
public class Array2D<T> extends AbstractCollection<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int cols, rows;
	private final Object[] cells;

	public Array2D(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
		this.cells = new Object[cols * rows];
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}

	/**
	 * Each coordinate is checked against its own extent because the flat index alone would let an
	 * x past the row end wrap into the next row: in a 3x2 grid, (3,0) would map to cell 3, which
	 * is really (0,1).
	 */
	private int index(int x, int y) {
		if (x < 0 || x >= cols || y < 0 || y >= rows)
			throw new IndexOutOfBoundsException("(" + x + "," + y + ") outside " + cols + "x" + rows);
		return y * cols + x;
	}

	@SuppressWarnings("unchecked")
	public T get(int x, int y) {
		return (T) cells[index(x, y)];
	}

	public T get(Vec2I p) {
		return get(p.x, p.y);
	}

	public void set(int x, int y, T v) {
		cells[index(x, y)] = v;
	}

	public void set(Vec2I p, T v) {
		set(p.x, p.y, v);
	}

	public void fill(T v) {
		Arrays.fill(cells, v);
	}

	/** cols*rows, whatever the cells hold. */
	@Override
	public int size() {
		return cells.length;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private int i = 0;

			@Override
			public boolean hasNext() {
				return i < cells.length;
			}

			@SuppressWarnings("unchecked")
			@Override
			public T next() {
				if (i >= cells.length)
					throw new NoSuchElementException();
				return (T) cells[i++];
			}
		};
	}
}
