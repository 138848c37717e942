/*
 * Builds the zone stylist list for an overworld scene: a pool stylist always comes first, followed
 * by one chosen from the area theme. A glitch or graveyard biome gets its own stylist, and any
 * other theme gets the null stylist. TownAreaTheme is not a Biome, so town groups always take the
 * null one.
 */
package net.dorneto.inceptus.generator.spatial.overworld;

import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.spatial.AbstractSceneStylist;
import net.dorneto.inceptus.generator.spatial.ILennaSpatialClient;
import net.dorneto.inceptus.generator.spatial.LennaZoneStylist;
import net.dorneto.inceptus.generator.spatial.NullZoneStylist;
import net.dorneto.inceptus.generator.spatial.PoolZoneStylist;
import net.dorneto.spatial.ZoneStylist;

public class OverworldSceneStylist extends AbstractSceneStylist {

    protected ZoneStylist[] stylists;
    protected ILennaSpatialClient client;
    
    public OverworldSceneStylist(ILennaSpatialClient client) {
        super(client.getRandom());
        this.client = client;
        
        // Default used when the theme is not a Biome or is neither of the two special biomes.
        LennaZoneStylist zstylist = new NullZoneStylist(client);
        if (client.getAreaTheme() instanceof Biome) {
            Biome biome = (Biome)client.getAreaTheme();
            if (biome.is("overworld_glitch")) {
                zstylist = new GlitchZoneStylist(client);
            }
            else if (biome.is("overworld_graveyard")) {
                zstylist = new GraveyardZoneStylist(client);
            }
        }
        // Built once here and returned on each call.
        stylists = new ZoneStylist[] {
                new PoolZoneStylist(client),
                zstylist
        };
    }

    @Override
    public ZoneStylist[] zoneStylists() {
        return stylists;
    }
}
