package net.dorneto.spatial;

import java.util.List;

import net.dorneto.gameutil.Vec2I;

/**
 * A rectangular grid of blocks being generated, with its exits and zones. Coordinates run from
 * (0,0) to getSize() exclusive.
 */
public interface IScene {
    Vec2I getSize();

    /**
     * The generator reads cells beside the border too, so game scenes answer every position and
     * never return null.
     */
    BlockKind get(Vec2I pos);

    void set(Vec2I pos, BlockKind kind);

    IExit[] getExits();

    /**
     * The exit the player enters by. May be null, in which case readers start from the first exit.
     */
    IExit getParentExit();

    /**
     * The live list: the generator clears it and removes zones from it directly.
     */
    List<Zone> getZones();

    void addZone(Zone zone);

    /**
     * A cell that leads elsewhere; zones never grow next to one.
     */
    boolean isTeleport(Vec2I pos);

    /**
     * The highest key the player surely holds here, or null if none.
     */
    KeyItem getMaxKeyKnownToBeOwned();

    /**
     * Puts back the initial blocks and zones.
     */
    void reset();
}
