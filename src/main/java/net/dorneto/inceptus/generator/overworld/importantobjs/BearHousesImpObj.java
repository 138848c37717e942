/*
 * Places a town object with two doors that lead into one shared bear-houses map, and it requires
 * key level 1. After the base town setup, fixupTiles registers an exit redirect for each door plus
 * one for the blacksmithy. Each door gets a touch hook that builds the map with both exits but
 * enters through its own scene. Finally the nospread cells are blacked out.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class BearHousesImpObj extends TownObject {

    public BearHousesImpObj() {
        super("Bear Houses", "/tmx/objects/bear-houses.json",
              "teleport0", "teleport1", "nospread", "blacksmithyRedirect");
    }

    @Override
    protected int requiredKeyLevel(GenData data) {
        return 1;
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        super.fixupTiles(placer);

        String bh_map = placer.gendata.makeAuxMapId("bear-houses");
        String bh_scene0 = placer.gendata.makeAuxMapSceneId("bear-houses:entry0");
        String bh_scene1 = placer.gendata.makeAuxMapSceneId("bear-houses:entry1");

        String bh_redir0 = putRedirect(placer, "bear-houses-exit0",
                placer.labeledScene("teleport0").id,
                new Vec2D(placer.offsetWithinScene(
                                placer.label("teleport0"))).add(0.5,1.5));
        String bh_redir1 = putRedirect(placer, "bear-houses-exit1",
                placer.labeledScene("teleport1").id,
                new Vec2D(placer.offsetWithinScene(
                                placer.label("teleport1"))).add(0.5,1.5));

        // Adds half a block on both axes instead of (0.5, 1.5); the returned id is not passed to
        // any blueprint in this method.
        putRedirect(placer, "blacksmithy-exit",
                placer.labeledScene("blacksmithyRedirect").id,
                new Vec2D(placer.offsetWithinScene(
                                placer.label("blacksmithyRedirect"))).
                                                add(0.5,0.5));

        // Each door gets its own blueprint object, but both carry map id bh_map and the same two
        // exits, so either door builds the same map.
        placer.labeledBlock("teleport0").setOnPlayerTouch(new ScriptHook(
                        placer.labeledBlock("teleport0"),
                        "scripts.GenerateTeleportScript",
                        createBlueprint(bh_map, bh_redir0, bh_redir1),
                        bh_scene0));

        placer.labeledBlock("teleport1").setOnPlayerTouch(new ScriptHook(
                        placer.labeledBlock("teleport1"),
                        "scripts.GenerateTeleportScript",
                        createBlueprint(bh_map, bh_redir0, bh_redir1),
                        bh_scene1));

        // Each nospread cell gets appearance index 0, and its absolute position, baseOffs plus the
        // label offset, goes into gendata.blackboxes; baseOffs (10, 20) with v (2, 3) adds (12,
        // 23).
        for (Vec2I v : placer.labeledVec2I("nospread")) {
            placer.block(v).setAppearanceIndex(0);
            placer.gendata.blackboxes.add(placer.baseOffs.add(v.x,v.y));
        }

        placer.setRoomKind(ISceneMappingLinks.RoomKind.HOUSE);
        placer.setTitle("Blacksmith");
    }

    /**
     * Encodes both redirect ids as the exit0 and exit1 parameters of the bear-houses map.
     */
    protected static DeferredBlueprint createBlueprint(String map,
            String exit0, String exit1) {
        return TMXMapGenerator.deferBlueprint(
                map, "/tmx/maps/bear-houses.json",
                new String[] {"exit0:"+exit0, "exit1:"+exit1}, 0);
    }

}
