/*
 * Represents one animated look for a tile, read from a JSON object that gives an image path, a
 * cycle length and frame numbers, and written back under the same keys by cTileVariant. The
 * constructor asks the image loader for the image size straight away, and getTile uses that size
 * to map a frame number to a 16-pixel cell, left to right and then down.
 */
package net.dorneto.inceptus.frontend.tiles;

import assets.Assets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.json.JSON;

public class TileVariant {

    /**
     * TilesheetConfig uses this converter to read each option in a tileVariants selection. toJSON
     * writes "frames" as a list even when the input used the single "frame" key.
     */
    public static final JSON.Converter<TileVariant> cTileVariant =
        new JSON.Converter<TileVariant>() {

        @Override
        public TileVariant fromJSON(JSON json) {
            return new TileVariant(json);
        }

        @Override
        public JSON toJSON(TileVariant v) {
            return JSON.object(
                "image", v.imagePath(),
                "cycle", v.cycle(),
                "frames", JSON.cList(JSON.cInt).toJSON(v.frames()));
        }

        @Override
        public TileVariant[] newArray(int length) {
            return new TileVariant[length];
        }
    };

    private Picture image;
    private Vec2I imageSize;
    private String imagePath;
    private double cycle;
    private List<Integer> frames;

    public TileVariant(JSON json) {
        imagePath = json.getString("image");
        image = new Pictures.Image(imagePath);
        imageSize = ((ImageLoader)Assets.getInstance().
                getLoader(ImageLoader.class)).getSize(imagePath);
        // Tilesheet multiplies cycle by the drawer's frame rate to get the length of one pass
        // through the frames.
        cycle = json.getDouble("cycle", 1);
        // When both keys are present, "frames" wins. A lone "frame" becomes a fixed-size
        // one-element list.
        if (json.has("frames"))
            frames = json.get(JSON.cList(JSON.cInt), "frames");
        else
            frames = Arrays.asList(json.getInt("frame"));
    }

    public Picture image() {
        return image;
    }

    public Vec2I imageSize() {
        return imageSize;
    }

    public String imagePath() {
        return imagePath;
    }

    public Picture getTile(int frame) {
        // Example: in a 64-pixel-wide image, frame 5 gives x = 80 % 64 = 16 and y = (80 / 64) * 16
        // = 16, which is the second cell of the second row.
        int x = (frame*16)%imageSize.x;
        int y = (frame*16/imageSize.x)*16;
        return new Pictures.Crop(image, new Rect2I(x, y, 16, 16), true);
    }

    public double cycle() {
        return cycle;
    }

    /**
     * Callers get a read-only view, so they cannot change the frame list.
     */
    public List<Integer> frames() {
        return Collections.unmodifiableList(frames);
    }
}
