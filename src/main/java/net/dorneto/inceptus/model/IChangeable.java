/*
 * Lets an object announce that its own state has changed.
 */
package net.dorneto.inceptus.model;

import java.io.Serializable;

public interface IChangeable extends Serializable
{
  public void changed();
}
