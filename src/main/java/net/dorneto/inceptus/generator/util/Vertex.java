/*
 * Per-vertex scratch state that graph searches set and read directly.
 */
package net.dorneto.inceptus.generator.util;

public abstract class Vertex {

  public Integer index = null;
  public Integer lowLink = null;
  public boolean onStack = false;
  public boolean visited = false;
}
