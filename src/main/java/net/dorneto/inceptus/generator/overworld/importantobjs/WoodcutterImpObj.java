/*
 * Places the woodcutter's house in a group at key level 2 or higher that both fits it and contains
 * at least one secret tree block.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import java.util.List;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.model.ISceneMappingLinks;

public class WoodcutterImpObj extends OverworldObject {

    public WoodcutterImpObj() {
        super("Woodcutter", "/tmx/objects/woodcutter.json");
    }

    @Override
    protected int requiredKeyLevel(GenData data) { return 2; }

    public boolean isApplicableTo(GenData data, Group g) {
        if (!super.isApplicableTo(data, g))
            return false;

        // Scans the group's positions; the first secret tree found accepts the group.
        for (Vec2I xy: g.xyset)
            if (data.getBlock(xy).getProperties().id().equals("secret_tree"))
                return true;
        return false;
    }

    @Override
    protected List<Group> getKeyFilteredGroups(GenData data) {
        return getKeyFilteredGroupsAtLeast(data);
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        // Arrival is at the centre of tile (2,3), in that tile's scene.
        putRedirect(placer, "woodcutter-exit", placer.scene(2, 3).id,
                new Vec2D(placer.offsetWithinScene(2, 3)).add(0.5, 0.5));
        placer.setRoomKind(ISceneMappingLinks.RoomKind.HOUSE);
        placer.illegalMobScene(0,0);
        placer.setTitle("Woodcutter");
    }

}
