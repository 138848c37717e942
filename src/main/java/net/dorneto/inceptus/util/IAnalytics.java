/*
 * Single method supplying a UUID string for analytics reporting.
 */
package net.dorneto.inceptus.util;

public interface IAnalytics {
    public String getUuid();
}
