/*
 * A stylist whose shaping step does nothing, so a zone gets only the random object scattering done
 * by the base class's style method.
 */
package net.dorneto.inceptus.generator.spatial;

import net.dorneto.spatial.IScene;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.Zone;

public class NullZoneStylist extends LennaZoneStylist {

    public NullZoneStylist(ILennaSpatialClient client) {
        super(client);
    }

    @Override
    public void styleImpl(IScene scene, Zone zone) throws RetryException {
        // nothing to do!
    }
}
