/*
 * Describes what is known about a mapped scene: which directions it links in, what kind of room it
 * is, and whether it holds an item or is a freebie. It also carries optional dungeon, town and
 * warp details and a title. The nested holder classes are serializable so they can be stored with
 * the map.
 */
package net.dorneto.inceptus.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;

public interface ISceneMappingLinks {

  static enum RoomKind {
    NORMAL,
    BOSS,
    SCHOOL,
    LIBRARY,
    SHOP,
    HOUSE,
    PALACE,
    CHURCH,
    ELDER_CAVE,
  }

  static class DungeonInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * All fields are fixed at construction.
     */
    public final int level;
    public final String insideSceneId, keyItemId, artifactId;
    public DungeonInfo(int level, String insideSceneId, String keyItemId,
                       String artifactId)
    {
      this.level = level;
      this.insideSceneId = insideSceneId;
      this.keyItemId = keyItemId;
      this.artifactId = artifactId;
    }
  }

  static class TownInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The reference is final, but the list itself is mutable, so doors are added to it after
     * construction.
     */
    public final List<Vec2D> townDoors = new ArrayList<Vec2D>();
  }

  /**
   * Immutable. Any change produces a new instance.
   */
  static class WarpInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String warpRedirect;
    public final Vec2D warpPos;
    public final boolean warpable;
    public WarpInfo(String warpRedirect, Vec2D warpPos, boolean warpable) {
      this.warpRedirect = warpRedirect;
      this.warpPos = warpPos;
      this.warpable = warpable;
    }
    /**
     * Leaves the warp position null.
     */
    public WarpInfo(String warpRedirect, boolean warpable) {
      this(warpRedirect, null, warpable);
    }
    /**
     * Returns a copy with the same redirect and position and warpable set to true. The receiver is
     * left unchanged.
     */
    public WarpInfo warpabled() {
      return new WarpInfo(warpRedirect, warpPos, true);
    }
    @Override public String toString() {
      return "("+warpRedirect+","+warpPos+","+warpable+")";
    }
  }

  Set<Direction> getLinks();
  RoomKind getRoomKind();
  boolean hasItem();
  boolean isFreebie();
  DungeonInfo getDungeonInfo();
  TownInfo getTownInfo();
  WarpInfo getWarpInfo();
  String getTitle();

}
