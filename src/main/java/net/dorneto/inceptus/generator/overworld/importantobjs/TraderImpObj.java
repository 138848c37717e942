/*
 * Places a numbered trader whose configured number selects its map file, exit id and title key;
 * e.g. 2 gives "trader2.json", "trader2-exit" and "mapTitles/2". It may go in any group at key
 * level 1 or higher and records its covered world tiles as blackboxes.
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

public class TraderImpObj extends OverworldObject {

    private int traderNumber;

    public TraderImpObj(JSON config) {
        super("Trader", "/tmx/objects/trader" + config.asInt() + ".json");
        traderNumber = config.asInt();
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        String exitId = "trader" + traderNumber + "-exit";
        putRedirect(placer, exitId, placer.scene(0, 0).id,
                new Vec2D(placer.offsetWithinScene(0, 0)).add(0.5, 0.5));

        int x,y;
        // Unlike the shop, tile appearances are left as placed.
        for (x=0;x<getWidth();x++)
            for (y=0;y<getHeight();y++) {
                Vec2I pos = placer.baseOffs.add(x,y);
                placer.gendata.blackboxes.add(pos);
            }

        placer.setRoomKind(ISceneMappingLinks.RoomKind.HOUSE);
        placer.setTitle(Strings.get("encounters/traders:mapTitles/" + Integer.toString(traderNumber)));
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
