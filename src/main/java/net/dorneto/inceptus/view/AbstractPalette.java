/*
 * A pindx packs three channels into the hex digits 0xRGB, each from 0 to CHANNEL_MAX, so each
 * channel has six levels. Subclasses map a pindx to ARGB, and the static helpers check, invert,
 * split and weigh one.
 */
package net.dorneto.inceptus.view;

public abstract class AbstractPalette {

	// Maps a 12-bit pindx (RRRR GGGG BBBB) to an 0xARGB color.
	public abstract int getARGB(int pindx12bit);

	public static final int CHANNEL_MAX = 5;
	public static final int CHANNEL_DEPTH = CHANNEL_MAX + 1;

	public static final int DEFAULT_PINDX_0 = 0x000;
	public static final int DEFAULT_PINDX_1 = 0x222;
	public static final int DEFAULT_PINDX_2 = 0x444;
	public static final int DEFAULT_PINDX_3 = 0x555;

	public static final IPindxed DEFAULT_PINDXED = new IPindxed() {
		
		public int getPindx3() { return DEFAULT_PINDX_3; }
		public int getPindx2() { return DEFAULT_PINDX_2; }
		public int getPindx1() { return DEFAULT_PINDX_1; }
		public int getPindx0() { return DEFAULT_PINDX_0; }
		
	};
	
	public static boolean validPindx(int p) {
		// Red is read as p >> 8 without a mask, so a positive index above 0xFFF fails the check.
		return ((p >> 8) < AbstractPalette.CHANNEL_DEPTH
				&& ((p >> 4) & 0xF) < AbstractPalette.CHANNEL_DEPTH
			    && (p & 0xF) < AbstractPalette.CHANNEL_DEPTH);
	}
	
	public static void validate(int p) {
		assert(validPindx(p));
	}
	
	/** Takes a pindx, and returns its inverted form */
	public static int invert(int p) {
		validate(p);
		// Each channel becomes 5 minus itself, so 0x052 turns into 0x503.
		int k = ((AbstractPalette.CHANNEL_MAX - (p >> 8)) << 8)
			| (((AbstractPalette.CHANNEL_MAX - ((p >> 4) & 0xF)) << 4))
			| ((AbstractPalette.CHANNEL_MAX - (p & 0xF)));
		validate(k);
		return k;
	}
	
	public static int getPR(int p) { return p >> 8; }
	public static int getPG(int p) { return (p >> 4) & 0xF; }
	public static int getPB(int p) { return p & 0xF; }
	
	public static int estimateBrightness(int p) {
		// Weights red 3, green 6 and blue 1, so 0x555 scores 15 + 30 + 5 = 50, the highest
		// possible.
		return getPR(p)*3 + getPG(p) * 6 + getPB(p);
	}

}
