/*
 * Exposes an object's id; Registry uses it as the map key.
 */
package net.dorneto.inceptus.util;

public interface IIded<T> {
    public T id();
}
