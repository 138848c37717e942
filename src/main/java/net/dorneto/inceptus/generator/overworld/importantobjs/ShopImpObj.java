/*
 * Places a shop as a town, with its return point on tile (1,2) and every covered tile recorded in
 * GenData's blackboxes with its appearance reset to index 0.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.ISceneMappingLinks;

public class ShopImpObj extends TownObject {

    public ShopImpObj() {
        super("Shop", "/tmx/objects/shop.json");
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer p) {
        super.fixupTiles(p);

        String exitId = "shop-exit";
        // Arrival is at the centre of tile (1,2), in that tile's scene.
        putRedirect(p, exitId, p.scene(1, 2).id,
                new Vec2D(p.offsetWithinScene(1, 2)).add(0.5, 0.5));

        p.illegalMobScene(0,0);

        int x,y;
        // Blackbox positions are world tiles: the base offset plus the tile's offset within the
        // object.
        for (x=0;x<getWidth();x++)
            for (y=0;y<getHeight();y++) {
                Vec2I pos = p.baseOffs.add(x,y);
                p.gendata.blackboxes.add(pos);
                p.block(x, y).setAppearanceIndex(0);
            }

        p.setRoomKind(ISceneMappingLinks.RoomKind.SHOP);
        p.setTitle("Shop");
    }
}
