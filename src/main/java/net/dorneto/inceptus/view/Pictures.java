/*
 * Describes images as values, not pixels: an Image names an asset path, and every other class
 * wraps one or two Pictures with the settings of an edit such as crop, recolour, hue shift,
 * palette swap, flip or chroma-key overlay, so edits nest into trees. AbstractPicture records each
 * constructor's arguments as a source plus args and derives equality, hashCode and toString from
 * them, so two separately built descriptions of the same edit are equal and hash alike.
 */
package net.dorneto.inceptus.view;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.dorneto.assets.AssetException;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.json.JSON;

public class Pictures {

    /**
     * The private constructor keeps this class a namespace for the nested picture types.
     */
    private Pictures() {}

    public static abstract class AbstractPicture implements Picture {
        /**
         * Computed once from source, args and the runtime class name, so hashCode is a plain field
         * read.
         */
        private final int hash;
        private final Object source;
        private final Object[] args;

        protected AbstractPicture(Object source, Object... args) {
            // source must be non-null because its hashCode is called here. deepHashCode looks
            // inside arrays in args, so an int color array hashes by its contents.
            this.hash = source.hashCode()
                    ^ Arrays.deepHashCode(args)
                    ^ getClass().getName().hashCode();
            this.source = source;
            this.args = args;
        }

        @Override
        public String toString() {
            // Prints the class name and all arguments, with nested pictures printing themselves,
            // e.g. Flip(Image(path), true, false).
            StringBuilder ret = new StringBuilder();
            ret.append(getClass().getSimpleName());
            ret.append('(');
            ret.append(source);
            for (Object arg : args) {
                ret.append(", ");
                ret.append(arg);
            }
            ret.append(')');
            return ret.toString();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Classes must match exactly, so a subclass never equals its parent type even with the
            // same arguments.
            if (!(other instanceof AbstractPicture)) {
                return false;
            } else if (!other.getClass().equals(getClass())) {
                // We know the other is an instance of AbstractPicture
                return false;
            } else {
                AbstractPicture rhs = (AbstractPicture) other;
                // A source that is itself an AbstractPicture is compared by this same method, so
                // whole trees compare structurally; deepEquals compares arrays in args element by
                // element.
                return Objects.equals(source, rhs.source)
                        && Arrays.deepEquals(args, rhs.args);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Pictures

    /** Expects a path to an image asset. */
    public static class Image extends AbstractPicture {
        public final String assetPath;

        public Image(String assetPath) {
            // The path is the source and args is empty, so two Images are equal exactly when their
            // paths are.
            super(assetPath);
            this.assetPath = assetPath;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Image filterers

    public static class Crop extends AbstractPicture {
        public final Picture original;
        public final Rect2I cropRect;
        public final boolean clampToEdge;

        public Crop(Picture original, Rect2I cropRect) {
            // clampToEdge defaults to false, so this form and the three-argument form with false
            // build equal pictures.
            this(original, cropRect, false);
        }

        public Crop(Picture original, Rect2I cropRect, boolean clampToEdge) {
            super(original, cropRect, clampToEdge);
            this.original = original;
            this.cropRect = cropRect;
            this.clampToEdge = clampToEdge;
        }
    }

    public static class CropFrame extends AbstractPicture {
        public final Picture original;
        public final int frameWidth;
        public final int frameHeight;
        public final int frameIndex;

        public CropFrame(Picture original, int frameWidth, int frameHeight, int frameIndex) {
            super(original, frameWidth, frameHeight, frameIndex);
            this.original = original;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.frameIndex = frameIndex;
        }
    }

    public static class Colorize extends AbstractPicture {
        /** <p>Rewrites this image with 4 new recolorable greys (usually, white, lightgray, darkgray, and black).</p>
         *
         * <p>If a pixel originally is a certain shade of grey, it and all other pixels with that RGB and alpha value
         * will be rewritten to the corresponding color in the {@link #colors} array.</p>
         */
        public final Picture original;
        /** 4 new color values */
        public final int[] colors;

        public Colorize(Picture original, int[] colors) {
            // The array becomes a single element of args, so two Colorize pictures with distinct
            // arrays holding the same values are equal.
            super(original, (Object) colors);
            // Exactly four colors are required; any other length throws AssetException after the
            // superclass constructor has already run.
            if (colors.length != 4) {
                throw new AssetException("Colorize must be given an array of 4 colors to apply to the greys in the original image");
            }
            this.original = original;
            this.colors = colors;
        }
    }

    public static class Recolor extends AbstractPicture {
        public final Picture original;
        public final int[] colors;

        public Recolor(Picture original, int[] colors) {
            // Unlike Colorize, any array length is accepted here.
            super(original, (Object) colors);
            this.original = original;
            this.colors = colors;
        }
    }

    public static class Hueshift extends AbstractPicture {
        public final Picture original;
        public final float shift;

        public Hueshift(Picture original, float shift) {
            // The float is boxed into args, so equality follows Float.equals: 0.0f and -0.0f
            // differ, while NaN equals NaN.
            super(original, shift);
            this.original = original;
            this.shift = shift;
        }
    }

    public static class PaletteSwap extends AbstractPicture {

        /**
         * Reads and writes the palette as a JSON object whose keys are hex strings and whose
         * values are hex ints, both through JSON.cHexInt.
         */
        public static class PaletteConverter implements JSON.Converter<Map<Integer, Integer>> {

            @Override
            public Map<Integer, Integer> fromJSON(JSON json) {
                Map<Integer, Integer> result = new HashMap<>();
                for (Map.Entry<String, Integer> kv : json.iterateObject(JSON.cHexInt)) {
                    result.put(JSON.cHexInt.fromString(kv.getKey()), kv.getValue());
                }
                return result;
            }

            @Override
            public JSON toJSON(Map<Integer, Integer> value) {
                Map<String, JSON> result = new HashMap<>();
                for (Map.Entry<Integer, Integer> kv : value.entrySet()) {
                    result.put(JSON.cHexInt.toString(kv.getKey()), JSON.cHexInt.toJSON(kv.getValue()));
                }
                return JSON.object(result);
            }

            /**
             * Java forbids creating arrays of a parameterized type, so a raw Map array is returned
             * through an unchecked conversion.
             */
            @Override
            public Map<Integer, Integer>[] newArray(int length) {
                //noinspection unchecked
                return new Map[length];
            }
        }

        public static final PaletteConverter cPalette = new PaletteConverter();

        public final Picture original;
        public final Map<Integer, Integer> palette;

        public PaletteSwap(Picture original, Map<Integer, Integer> palette) {
            super(original, palette);
            this.original = original;
            // The hash and args use the caller's map, while this field is an unmodifiable view of
            // it. The caller must not change that map afterwards, or the stored hash would no
            // longer match its contents.
            this.palette = Collections.unmodifiableMap(palette);
        }
    }

    public static class Grayscale extends AbstractPicture {
        public final Picture original;
        public final float amount;

        public Grayscale(Picture original, float amount) {
            super(original, amount);
            this.original = original;
            this.amount = amount;
        }
    }

    public static class Invert extends AbstractPicture {
        public final Picture original;

        public Invert(Picture original) {
            super(original);
            this.original = original;
        }
    }

    public static class Greenscreen extends AbstractPicture {
        public final Picture underlay;
        public final Picture overlay;
        public final int chromaKey;
        public final int tileWidth;
        public final int tileHeight;

        public Greenscreen(Picture underlay, Picture overlay, int chromaKey, int tileWidth, int tileHeight) {
            // underlay is the source, and overlay, the key and the tile sizes are args, so all
            // five take part in equality and hashing.
            super(underlay, overlay, chromaKey, tileWidth, tileHeight);
            this.underlay = underlay;
            this.overlay = overlay;
            this.chromaKey = chromaKey;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    public static class Flip extends AbstractPicture {
        public final Picture original;
        public final boolean h;
        public final boolean v;

        public Flip(Picture original, boolean h, boolean v) {
            // Flip(p, false, false) is a picture of its own, not equal to p, since it has its own
            // class.
            super(original, h, v);
            this.original = original;
            this.h = h;
            this.v = v;
        }
    }
}
