/*
 * Splits a graph into the groups reachable from each not-yet-visited seed by flood fill, returning
 * one insertion-ordered set per group.
 */
package net.dorneto.inceptus.generator.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Connectivity {
  
  public static <T extends Vertex> List<Set<T>> connect(IGraph<T> graph) {

    List<Set<T>> components = new ArrayList<Set<T>>();
    
    for (T v : graph.vertices()) {
      // The visited flags live on the vertices and are never cleared here, so a second call on the
      // same vertices returns an empty list.
      if (v.visited)
        continue;
      v.visited = true;
      List<T> stack = new ArrayList<T>();
      stack.add(v);
      Set<T> component = new LinkedHashSet<T>();
      while (!stack.isEmpty()) {
        // remove(0) makes the fill breadth-first, and marking on push keeps a vertex from being
        // queued twice.
        T w = stack.remove(0);
        component.add(w);
        for (T vPrime : graph.successors(w)) {
          if (vPrime.visited)
            continue;
          stack.add(vPrime);
          vPrime.visited = true;
        }
      }
      components.add(component);
    }
    
    return components;
  }
}
