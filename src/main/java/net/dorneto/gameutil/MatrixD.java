package net.dorneto.gameutil;

/**
 * Grid of doubles, cols (x extent) by rows (y extent), starting at zero.
 */
public class MatrixD {

	private final int cols, rows;
	private final double[] data;

	public MatrixD(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
		this.data = new double[cols * rows];
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}

	private int index(int x, int y) {
		if (x < 0 || x >= cols || y < 0 || y >= rows)
			throw new IndexOutOfBoundsException("(" + x + "," + y + ") outside " + cols + "x" + rows);
		return y * cols + x;
	}

	public double get(int x, int y) {
		return data[index(x, y)];
	}

	public void set(int x, int y, double v) {
		data[index(x, y)] = v;
	}

	/** Adds m element by element, in place. The sizes must match. */
	public void add(MatrixD m) {
		if (m.cols != cols || m.rows != rows)
			throw new IllegalArgumentException("MatrixD size mismatch");
		for (int i = 0; i < data.length; i++)
			data[i] += m.data[i];
	}

	/** Multiplies every element by s, in place. */
	public void multiply(double s) {
		for (int i = 0; i < data.length; i++)
			data[i] *= s;
	}
}
