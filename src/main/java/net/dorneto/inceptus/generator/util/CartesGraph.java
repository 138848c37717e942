/*
 * Presents a rectangular patch of grid cells as a graph of CartesVertex objects so generic
 * routines such as Connectivity.connect can run over it. The constructor makes one vertex per cell
 * and stores it in map at its offset from origin. successors returns the in-bounds cardinal
 * neighbours that the callback reports as connected. unmapResults and unmapGroup turn the vertex
 * sets those routines return back into plain position sets.
 */
package net.dorneto.inceptus.generator.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;

public class CartesGraph implements IGraph<CartesVertex> {

  /**
   * Decides whether two orthogonally adjacent cells are joined; successors calls it only once the
   * neighbour is known to lie inside the rectangle.
   */
  public interface IConnectedCallback {
    boolean isAdjacentConnected(Vec2I pos1, Vec2I pos2);
  }

  private int w, h, left, top;
  private IConnectedCallback callback;
  private Array2D<CartesVertex> map;

  public CartesGraph(int w, int h,
      IConnectedCallback callback, Vec2I origin)
  {
    this.w = w;
    this.h = h;
    this.left = origin.x;
    this.top = origin.y;
    this.callback = callback;
    this.map = new Array2D<CartesVertex>(w,h);
    for (int x = left; x < left+w; x++) {
      for (int y = top; y < top+h; y++) {
        // Vertices keep world coordinates while map is indexed from zero: with origin (10,5), cell
        // (12,7) is stored at (2,2).
        map.set(x-left, y-top, new CartesVertex(x,y));
      }
    }
  }

  private int right() {
    return left+w;
  }

  private int bottom() {
    return top+h;
  }

  public CartesGraph(int w, int h, IConnectedCallback callback) {
    this(w, h, callback, new Vec2I(0,0));
  }

  @Override
  public Collection<CartesVertex> vertices() {
    return map;
  }

  @Override
  public Collection<CartesVertex> successors(CartesVertex v) {
    List<CartesVertex> succ = new ArrayList<CartesVertex>();
    Vec2I vPos = v.pos;
    for (Direction dir : Direction.CARDINALS) {
      Vec2I newPos = vPos.add(dir.x, dir.y);
      // right() and bottom() are exclusive, so with left 0 and w 4 only x from 0 to 3 passes.
      if (newPos.x < left || newPos.y < top ||
          newPos.x >= right() || newPos.y >= bottom()) continue;
      if (callback.isAdjacentConnected(vPos, newPos))
        succ.add(map.get(newPos.x-left, newPos.y-top));
    }
    return succ;
  }

  public List<Set<Vec2I>> unmapResults(List<Set<CartesVertex>> areas) {
    List<Set<Vec2I>> newAreas = new ArrayList<Set<Vec2I>>();
    for (Set<CartesVertex> area : areas) {
      newAreas.add(unmapGroup(area));
    }
    return newAreas;
  }

  public Set<Vec2I> unmapGroup(Set<CartesVertex> group) {
    Set<Vec2I> newArea = new Vec2ISet();
    for (CartesVertex cv : group) {
      newArea.add(cv.pos);
    }
    return newArea;
  }
}
