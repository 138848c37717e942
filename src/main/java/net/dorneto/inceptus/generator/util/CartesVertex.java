/*
 * A graph vertex tied to one grid cell, whose position is set at construction and shown by
 * toString.
 */
package net.dorneto.inceptus.generator.util;

import net.dorneto.gameutil.Vec2I;

public class CartesVertex extends Vertex {

  public Vec2I pos;

  public CartesVertex(int x, int y) {
    this.pos = new Vec2I(x,y);
  }

  @Override
  public String toString() {
    return String.format("CartesVertex(%d,%d)", pos.x, pos.y);
  }
}
