/*
 * Adds a setter to IIded so an object's id can be assigned as well as read.
 */
package net.dorneto.inceptus.util;

public interface IIdable<T> extends IIded<T> {
    public void setId(T id);
}
