/*
 * Checks RandUtil.choice on a weighted Selection with a Random whose nextDouble is fixed, so each
 * pick is determined.
 */
package net.dorneto.gameutil;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class RandUtilTest {

	/** A Random whose nextDouble always returns d. */
	private static Random fixed(final double d) {
		return new Random() {
			private static final long serialVersionUID = 1L;

			@Override
			public double nextDouble() {
				return d;
			}
		};
	}

	@Test
	public void choicePicksByCumulativeWeightSkippingZeroWeights() {
		Selection<String> s = new Selection<String>();
		s.add(1, "a");
		s.add(0, "never");
		s.add(3, "b");
		// total 4: a covers [0,1), b covers [1,4)
		assertEquals("a", RandUtil.choice(fixed(0.2), s));
		// 0.25 × 4 = 1.0, the lower bound of b's range, so this boundary goes to b.
		assertEquals("b", RandUtil.choice(fixed(0.25), s));
		assertEquals("b", RandUtil.choice(fixed(0.99), s));
	}
}
