/*
 * Places a numbered travelling merchant, taking its map file and exit id from the configured
 * number, in any group at key level 1 or higher. Every covered tile is recorded as a
 * world-position blackbox with appearance index 0, and the room is tagged as a shop.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import assets.Strings;

import java.util.List;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.json.JSON;

public class TravellingMerchantImpObj extends OverworldObject {

    private int merchantNumber;

    public TravellingMerchantImpObj(JSON config) {
        super("TravellingMerchant", "/tmx/objects/travelling-merchant" + config.asInt() + ".json");
        merchantNumber = config.asInt();
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer p) {
        String exitId = "travellingmerchant" + merchantNumber + "-exit";
        // Arrival is at the centre of tile (1,1), in that tile's scene.
        putRedirect(p, exitId, p.scene(1, 1).id,
                new Vec2D(p.offsetWithinScene(1, 1)).add(0.5, 0.5));

        int x,y;
        for (x=0;x<getWidth();x++)
            for (y=0;y<getHeight();y++) {
                Vec2I pos = p.baseOffs.add(x,y);
                p.gendata.blackboxes.add(pos);
                p.block(x, y).setAppearanceIndex(0);
            }

        p.setRoomKind(ISceneMappingLinks.RoomKind.SHOP);
        // The title uses one fixed key whatever the merchant number.
        p.setTitle(Strings.get("encounters/traders:mapTitles/4"));
    }

    @Override
    protected int requiredKeyLevel(GenData data) {
        return 1;
    }

    @Override
    protected List<Group> getKeyFilteredGroups(GenData data) {
        return getKeyFilteredGroupsAtLeast(data);
    }
}
