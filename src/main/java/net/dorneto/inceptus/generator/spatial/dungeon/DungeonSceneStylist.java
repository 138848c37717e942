/*
 * Supplies the dungeon's zone stylists to the shared scene stylist, which is seeded with the
 * client's Random. The same array holding one pool stylist and one wall-lining stylist is returned
 * on every call.
 */
package net.dorneto.inceptus.generator.spatial.dungeon;

import net.dorneto.inceptus.generator.spatial.AbstractSceneStylist;
import net.dorneto.inceptus.generator.spatial.ILennaSpatialClient;
import net.dorneto.inceptus.generator.spatial.LennaZoneStylist;
import net.dorneto.inceptus.generator.spatial.PoolZoneStylist;
import net.dorneto.inceptus.generator.spatial.WallLiningZoneStylist;
import net.dorneto.spatial.ZoneStylist;

public class DungeonSceneStylist extends AbstractSceneStylist {

    protected LennaZoneStylist[] stylists;
    protected ILennaSpatialClient client;

    public DungeonSceneStylist(ILennaSpatialClient client) {
        super(client.getRandom());
        this.client = client;
        stylists = new LennaZoneStylist[] {
            new PoolZoneStylist(client),
            new WallLiningZoneStylist(client)
            };
    }

    public ZoneStylist[] zoneStylists() {
        return stylists; }

}
