/*
 * Declares a title plus a list of string elements.
 */
package net.dorneto.inceptus.util;

import java.util.List;

public interface IPageable {
    public String getTitle();
    public List<String> getElements();
}
