package net.dorneto.gameutil;

/**
 * The four compass directions plus O ("none" / in place). Offsets use screen coordinates, so y
 * grows downward: N is (0,-1) and S is (0,1). The cardinals come first, so values()[0..3] are
 * N, E, S, W.
 */
public enum Direction {
	N(0, -1), E(1, 0), S(0, 1), W(-1, 0), O(0, 0);

	/** N, E, S, W: neighbour bit masks use this order (bit i = CARDINALS[i]). */
	public static final Direction[] CARDINALS = { N, E, S, W };
	public static final Direction[] CARDINALS_WITH_O = { N, E, S, W, O };

	public final int x, y;

	private Direction(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The direction whose offset is exactly (x,y); (0,0) gives O. Any other offset throws
	 * IllegalArgumentException.
	 */
	public static Direction valueOf(int x, int y) {
		for (Direction d : values()) {
			if (d.x == x && d.y == y)
				return d;
		}
		throw new IllegalArgumentException("No direction for (" + x + "," + y + ")");
	}

	/** N<->S, E<->W; O stays O. */
	public Direction opposite() {
		return valueOf(-x, -y);
	}

	/** Turn a quarter clockwise as seen on screen: N->E->S->W->N; O stays O. */
	public Direction nextClockwise() {
		return valueOf(-y, x);
	}

	/** Turn a quarter anticlockwise as seen on screen: N->W->S->E->N; O stays O. */
	public Direction nextAnticlockwise() {
		return valueOf(y, -x);
	}

	public Vec2D toVec2D() {
		return new Vec2D(x, y);
	}

	public Vec2I toCoords() {
		return new Vec2I(x, y);
	}
}
