/*
 * Stores a world map as a grid of scenes plus named extra scenes, and resolves scene ids to either
 * kind. Ids of the form "scene:<map>:x,y" address grid cells, "random" picks a random cell, and
 * any other tail is looked up among the extra scenes, including "default". Grid cells are created
 * on first access as empty 20 by 11 scenes. A lazily built ITileable view joins every grid scene
 * into one tile plane. Setters report edits up the parent chain through changed() or
 * descendantChanged().
 */
package net.dorneto.inceptus.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.util.IdUtils;

public class GameMap extends GameObject implements Iterable<Scene>
{
  private static final long serialVersionUID = 1L;

  /**
   * Treats the whole grid as one tile plane in which each scene covers 20 by 11 tiles.
   */
  private class Tileable implements ITileable {

    public int getWidth() {
      return GameMap.this.getWidth() * 20;
    }

    public int getHeight() {
      return GameMap.this.getHeight() * 11;
    }

    /**
     * The scene coordinate is the quotient and the tile coordinate within it is the remainder. For
     * example, (45, 13) reads tile (5, 2) of scene (2, 1).
     */
    public Block getBlock(int x, int y) {
      return getSceneWrapping(x/20,y/11).getBlock(x%20,y%11);
    }

  }

  /**
   * A cell that has never been read or set is null until getScene(int, int) fills it.
   */
  protected Array2D<Scene> scenes = new Array2D<Scene>(1,1);
  /**
   * Created on first use by getExtraScenes(), so read it only through that method.
   */
  protected Map<String,Scene> extraScenes;
  protected String description = null;
  @Deprecated protected String winTeleport;
  protected HashMap<String, SceneMappingLinks> mappingData;
  /**
   * Transient, so it is rebuilt by getTileable() after deserialization.
   */
  protected transient ITileable tileable;
  protected String normalizedWorldName, worldName;
  /**
   * Transient, so these groups are not kept when the map is serialized.
   */
  protected transient List<TileGroup> debugGroups;

  /**
   * The constructor stores the given set and list references as they are, without copying them.
   */
  public static class TileGroup {
    public final int id;
    public final Set<Vec2I> xyset;
    public final Vec2I center;
    public final List<Pair<String,Integer>> connections;
    public final Double intensity;
    public final String key;
    public TileGroup(int id, Set<Vec2I> xyset, Vec2I center,
        List<Pair<String,Integer>> connections, Double intensity,
        String key)
    {
      super();
      this.id = id;
      this.xyset = xyset;
      this.center = center;
      this.connections = connections;
      this.intensity = intensity;
      this.key = key;
    }
  }

  public List<TileGroup> getDebugGroups() {
    return debugGroups;
  }
  public void setDebugGroups(List<TileGroup> debugGroups) {
    this.debugGroups = debugGroups;
  }
  public String getWorldName() {
    return worldName;
  }
  public void setWorldName(String _worldName) {
    worldName = _worldName;
    changed();
  }
  public String getNormalizedWorldName() {
    return normalizedWorldName;
  }
  public void setNormalizedWorldName(String _normalizedWorldName) {
    normalizedWorldName = _normalizedWorldName;
    changed();
  }
  public ITileable getTileable() {
    if (tileable == null)
      tileable = new Tileable();
    return tileable;
  }

  /**
   * The type prefix is stripped before the tail is examined. When the tail parses to a Vec2I, that
   * grid cell is returned, and out-of-range coordinates give null. Any other unmatched tail gives
   * null from the extra scenes map.
   */
  public Scene getScene(String sceneId) {
    String type = IdUtils.getIdType(sceneId);
    sceneId = IdUtils.stripIdType(sceneId);
    assert("scene".equals(type));
    sceneId = IdUtils.idTail(sceneId);
    Vec2I xy = IdUtils.idVec2I(sceneId);
    if (xy != null)
      return getScene(xy.x, xy.y);
    else if ("random".equals(sceneId)) {
      // A new Random is made on each call, and both coordinates fall within the current grid.
      Random rand = new Random();
      return getScene(rand.nextInt(getWidth()), rand.nextInt(getHeight()));
    }
    else
      return getExtraScenes().get(sceneId);
  }

  /**
   * Returns a fresh list with grid cells first, then extra scenes. Grid cells that have never been
   * filled appear as null.
   */
  public Collection<Scene> getScenes() {
    List<Scene> result = new ArrayList<Scene>(scenes.size() + getExtraScenes().size());
    result.addAll(scenes);
    result.addAll(getExtraScenes().values());
    return result;
  }
  public void setScenes(Array2D<Scene> scenes) {
    this.scenes = scenes;
    changed();
  }
  public int getWidth() {
    return scenes.getCols();
  }
  public int getHeight() {
    return scenes.getRows();
  }
  /**
   * Coordinates outside the grid give null rather than an exception. An empty cell gets a new
   * scene, with its id from makeSceneId and its parent set to this map. No change notification is
   * sent for that scene.
   */
  public Scene getScene(int x, int y) {
    if ( x < 0 ||
         y < 0 ||
         x >= scenes.getCols() ||
         y >= scenes.getRows() )
      return null;

    Scene s = scenes.get(x, y);
    if (s == null) {
      s = new Scene(makeSceneId(x,y), 20, 11);
      scenes.set(x, y, s);
      s.setParent(this);
    }
    return s;
  }
  public Scene getScene(Vec2I xy) {
    return getScene(xy.x, xy.y);
  }
  /**
   * Each coordinate is shifted by whole grid sizes until it is in range. On a 4-wide grid, x = -1
   * becomes 3 and x = 9 becomes 1.
   */
  public Scene getSceneWrapping(int x, int y) {
    while (x < 0)
      x += scenes.getCols();
    while (x >= scenes.getCols())
      x -= scenes.getCols();
    while (y < 0)
      y += scenes.getRows();
    while (y >= scenes.getRows())
      y -= scenes.getRows();
    return getScene(x, y);
  }
  /**
   * Coordinate ids go to the grid. Any other id is stored as an extra scene under the last chunk
   * of the scene's own id, not of the id that was passed in.
   */
  public void setScene(String sceneId, Scene scene) {
    String type = IdUtils.getIdType(sceneId);
    sceneId = IdUtils.stripIdType(sceneId);
    assert("scene".equals(type));
    Vec2I xy = IdUtils.idVec2I(IdUtils.idTail(sceneId));
    if (xy != null)
      setScene(xy.x, xy.y, scene);
    else
      putExtraScene(scene);
  }
  /**
   * Bounds are checked only by an assertion. The scene must be non-null because its parent is set.
   */
  public void setScene(int x, int y, Scene scene) {
    assert(x >= 0 &&
        y >= 0 &&
        x < scenes.getCols() &&
        y < scenes.getRows());
    scenes.set(x, y, scene);
    scene.setParent(this);
    descendantChanged(scene);
  }
  public void putScene(Scene scene) {
    setScene(scene.id, scene);
  }
  /**
   * For a map whose stripped id is W, the coordinates (3, 4) produce "scene:W:3,4".
   */
  public String makeSceneId(String sceneId) {
    return "scene:" + IdUtils.stripIdType(id) + ":" + sceneId;
  }
  public String makeSceneId(int x, int y) {
    return makeSceneId(Integer.toString(x) + "," + Integer.toString(y));
  }
  /**
   * Skips null grid cells that have not been created yet.
   */
  protected void updateChildParents() {
    for (Scene scene: getScenes()) {
      if (scene == null)
        continue;
      scene.setParent(this);
    }
  }
  public Scene getDefaultScene() {
    return getExtraScenes().get("default");
  }
  public void setDefaultScene(Scene scene) {
    getExtraScenes().put("default",scene);
    scene.setParent(this);
    changed();
  }
  public void setDefaultSceneRedirect(String redirect) {
    setDefaultScene(new RedirectScene("scene:"+IdUtils.stripIdType(id)+":default",
      20, 11, redirect));
    changed();
  }
  /**
   * Requires that a default scene has already been set.
   */
  public String getDefaultSceneId() {
    return getExtraScenes().get("default").id;
  }
  public Map<String,Scene> getExtraScenes() {
    if (extraScenes == null)
      extraScenes = new HashMap<String,Scene>();
    return extraScenes;
  }
  public void putExtraScene(Scene scene) {
    String chunk = IdUtils.idLast(scene.id);
    getExtraScenes().put(chunk,scene);
    scene.setParent(this);
    changed();
  }
  public GameMap(String id) {
    super(id);
  }

  /**
   * Iterates only the grid. Extra scenes are not included.
   */
  @Override
  public Iterator<Scene> iterator() {
    return scenes.iterator();
  }

  public void setDescription(String description) {
    this.description = description;
    changed();
  }
  public String getDescription() {
    return description;
  }

  public void setMappingData(HashMap<String, SceneMappingLinks> mapMappingData) {
    this.mappingData = mapMappingData;
    changed();
  }
  public HashMap<String, SceneMappingLinks> getMappingData() {
    return mappingData;
  }
}
