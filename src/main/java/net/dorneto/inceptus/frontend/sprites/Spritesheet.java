/*
 * Cuts single sprite frames out of one sheet picture, using the cell size and flags of its
 * SpritesheetConfig. getSprite turns a row, a frame and a facing into a cell column and row.
 * getSubimage then turns that cell into a cropped Picture, or into a per-frame picture when the
 * config marks the sheet as single frames.
 */
package net.dorneto.inceptus.frontend.sprites;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;

public class Spritesheet
{
    protected Picture sheet;
    protected SpritesheetConfig config;
    
    public Spritesheet(Picture sheetImage, SpritesheetConfig config) {
        this.config = config;
        sheet = sheetImage;
    }
    
    public SpritesheetConfig getConfig() { return config; }
    
    /**
     * On directional sheets each facing owns a block of ten columns: S starts at 0, W at 10, N at
     * 20 and E at 30. Non-directional sheets always start at column 0.
     */
    private int facingIndex(Direction d) {
        if (!config.isDirectional())
            return 0;
        switch (d) {
        case N: return 20;
        case E: return 30;
        case W: return 10;
        case S: default: return 0;
        }
    }

    public int framesForRow(int row) {
        return config.framesForRow(row);
    }
    
    protected Picture getSubimage(int x, int y) {
        // Single-frame sheets use only the row y and ignore the column x.
        if (config.isSingleFrames())
            return new Pictures.CropFrame(
                sheet, config.getWidth(), config.getHeight(), y);
        return new Pictures.Crop(
            sheet, new Rect2I(
                x * config.getWidth(),
                y * config.getHeight(),
                config.getWidth(),
                config.getHeight()));
    }
    
    /**
     * The frame is added to the facing offset. For example, frame 3 facing W on row 2 crops column
     * 13, row 2, which on 16x16 cells is the rectangle at x 208, y 32.
     */
    public Picture getSprite(int row, int frame, Direction d) {
        return getSubimage(frame+facingIndex(d), row);
    }
}
