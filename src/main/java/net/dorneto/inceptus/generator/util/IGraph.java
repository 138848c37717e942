package net.dorneto.inceptus.generator.util;

import java.util.Collection;

/**
 * Minimal graph for Connectivity. Vertices carry their own search state.
 */
public interface IGraph<T extends Vertex> {

  Collection<T> vertices();

  /**
   * Neighbors of the given vertex in the graph.
   */
  Collection<T> successors(T vertex);

}
