/*
 * Reports whether a world name is reserved, returning false for any name.
 */
package net.dorneto.inceptus.util;

public class ReservedWorlds {
    public static boolean isReserved(String name) {
            return false;
    }
}
