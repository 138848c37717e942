/*
 * Base class for model objects that have a string id and form a tree through transient parent
 * links. Change, add and remove notices travel up that chain one parent at a time. Time is read
 * from the root. Subclasses re-point their children in updateChildParents, which setParent calls.
 */
package net.dorneto.inceptus.model;

import java.io.Serializable;
import java.util.UUID;

public abstract class GameObject implements Serializable, IChangeable
{
  private static final long serialVersionUID = 1L;

  public String id;
  protected transient GameObject parent;

  public GameObject(String id) {
    this.id = id;
  }

  /**
   * The id is a new random UUID string.
   */
  public GameObject() {
    this.id = java.util.UUID.randomUUID().toString();
  }

  protected abstract void updateChildParents();

  public GameObject getParent() {
    return parent;
  }

  /**
   * Children are refreshed only when the parent actually changes. This stops the recursion once a
   * child already points at this object.
   */
  public void setParent(GameObject parent) {
    if (this.parent != parent) {
      this.parent = parent;
      updateChildParents();
    }
  }

  public void changed() {
    descendantChanged(this);
  }

  /**
   * With no parent, the notice stops here. A subclass at the root must override this method to act
   * on it.
   */
  protected void descendantChanged(GameObject descendant) {
    if (parent != null)
      parent.descendantChanged(descendant);
  }

  protected void descendantAdded(GameObject descendant) {
    if (parent != null)
      parent.descendantAdded(descendant);
  }

  protected void descendantRemoved(GameObject descendant) {
    if (parent != null)
      parent.descendantRemoved(descendant);
  }

  /**
   * Asks the root of the chain for the time, and returns 0 when the chain ends without an
   * override.
   */
  public long getTime() {
    return parent != null ? parent.getTime() : 0;
  }

  @Override
  public String toString() {
    return id;
  }
}
