package net.dorneto.inceptus.view;

/**
 * Four palette indices. AbstractPalette.DEFAULT_PINDXED supplies equal-channel values from 0x000
 * up to 0x555.
 */
public interface IPindxed {

	/* Each pindx is a 12-bit 0xRGB palette index. */

	public int getPindx0();
	public int getPindx1();
	public int getPindx2();
	public int getPindx3();
	
}
