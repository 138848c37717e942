/*
 * Holds how a block is drawn, as a tile sheet name, a Pindxed colour value, a palette name and a
 * palette variant, and compares two appearances by all four values. Only the tile sheet name can
 * be changed after construction.
 */
package net.dorneto.inceptus.model;

import java.io.Serializable;

import net.dorneto.inceptus.view.Pindxed;

public class BlockAppearance implements Serializable {

   private static final long serialVersionUID = 1L;

   private String tileSheetName;
   private Pindxed colors;
   private String paletteName;
   private int paletteVariant;

   public BlockAppearance(String tileSheetName, Pindxed colors,
                          String paletteName, int paletteVariant) {
      this.tileSheetName = tileSheetName;
      this.colors = colors;
      this.paletteName = paletteName;
      this.paletteVariant = paletteVariant;
   }

   public String tileSheetName() { return tileSheetName; }
   public void setTileSheetName(String tileSheetName) {
      this.tileSheetName = tileSheetName;
   }

   public Pindxed colors() { return colors; }

   public String paletteName() { return paletteName; }

   public int paletteVariant() { return paletteVariant; }

   /**
    * All four values must match. A null tile sheet name, colors or palette name on this object
    * makes the call throw NullPointerException, so callers should construct appearances with
    * non-null values.
    */
   @Override
   public boolean equals(Object _other) {
      if (!(_other instanceof BlockAppearance))
         return false;
      BlockAppearance other = (BlockAppearance) _other;
      return tileSheetName.equals(other.tileSheetName) &&
            colors.equals(other.colors) &&
            paletteName.equals(other.paletteName) &&
            paletteVariant == other.paletteVariant;
   }
}
