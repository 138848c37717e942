package net.dorneto.gameutil.algorithms;

import java.util.Random;

import net.dorneto.gameutil.MatrixD;

/**
 * 2D gradient (Perlin) noise. The gradient table is fixed, so the same arguments always give the
 * same matrix; the seed shifts the sampled area.
 */
public strictfp class Perlin {

	private static final int[] PERM = new int[512];

	static {
		int[] p = new int[256];
		for (int i = 0; i < 256; i++)
			p[i] = i;
		Random r = new Random(0);
		for (int i = 255; i > 0; i--) {
			int j = r.nextInt(i + 1);
			int t = p[i];
			p[i] = p[j];
			p[j] = t;
		}
		for (int i = 0; i < 512; i++)
			PERM[i] = p[i & 255];
	}

	private static double fade(double t) {
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}

	/** Dot product of the offset (x,y) with one of 8 gradients, chosen by hash. */
	private static double grad(int hash, double x, double y) {
		switch (hash & 7) {
		case 0: return x + y;
		case 1: return -x + y;
		case 2: return x - y;
		case 3: return -x - y;
		case 4: return x;
		case 5: return -x;
		case 6: return y;
		default: return -y;
		}
	}

	/** Noise at (x,y), in [-1,1]; 0 at integer points. */
	private static double noise(double x, double y) {
		int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
		double xf = x - xi, yf = y - yi;
		int X = xi & 255, Y = yi & 255;
		double u = fade(xf), v = fade(yf);
		int aa = PERM[PERM[X] + Y], ab = PERM[PERM[X] + Y + 1];
		int ba = PERM[PERM[X + 1] + Y], bb = PERM[PERM[X + 1] + Y + 1];
		double n = lerp(v,
				lerp(u, grad(aa, xf, yf), grad(ba, xf - 1, yf)),
				lerp(u, grad(ab, xf, yf - 1), grad(bb, xf - 1, yf - 1)));
		return Math.max(-1.0, Math.min(1.0, n));
	}

	/**
	 * A width x height matrix of noise in [-1,1]. Cell (x,y) samples (x*scale+seed, y*scale+seed);
	 * each further octave doubles the frequency and halves the weight, and the sum is divided by
	 * the total weight.
	 */
	public static MatrixD createOctave(int width, int height, double seed, double scale, int octaves) {
		MatrixD m = new MatrixD(width, height);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				double sum = 0, weight = 0, freq = scale, amp = 1;
				for (int o = 0; o < octaves; o++) {
					sum += amp * noise(x * freq + seed, y * freq + seed);
					weight += amp;
					freq *= 2;
					amp /= 2;
				}
				m.set(x, y, weight == 0 ? 0 : sum / weight);
			}
		}
		return m;
	}

	/** Maps noise in [-1,1] to [0,1]. */
	public static double scale(double v) {
		return (v + 1) / 2;
	}
}
