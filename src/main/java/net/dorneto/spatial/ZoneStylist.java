/*
 * Rates how well it suits a zone and styles that zone, possibly requesting a retry.
 */
package net.dorneto.spatial;

public interface ZoneStylist {
    double getWeight(IScene scene, Zone z);
    void style(IScene scene, Zone z) throws RetryException;
}
