/*
 * Places the school as a town and links it to both a start scene and a dungeon. The school exit
 * redirect's index is passed into the dungeon9 blueprint as its exit, and a "default" redirect
 * leads to the school's gameStart scene. Touching the school teleport runs a save-after-generate
 * script that builds dungeon9 and sends the player to its default scene.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class SchoolImpObj extends TownObject {

    public SchoolImpObj() {
        super("School", "/tmx/objects/school.json", "schoolTeleport");
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        super.fixupTiles(placer);

        String auxAuxMapId = placer.gendata.makeAuxMapId("school");
        @SuppressWarnings("unused")
        String auxEntranceSceneId =  placer.gendata.makeAuxMapSceneId("school:mainEntrance");
        String auxDungeonAuxMapId =  placer.gendata.makeAuxMapId("dungeon9");
        String auxDungeonEntranceSceneId =  placer.gendata.makeAuxMapSceneId("dungeon9:default");

        // Its return value ties the dungeon's exit back to the tile below the teleport block.
        String schoolExitIndex = putRedirect(placer, "school-exit", placer.labeledScene("schoolTeleport").id,
                new Vec2D(placer.offsetWithinScene(placer.label("schoolTeleport"))).add(0.5,1.5));

        DeferredBlueprint schoolblueprint = TMXMapGenerator.deferBlueprint(
                auxAuxMapId,
                "/tmx/maps/school.json",
                new String[] {},
                0L);
        DeferredBlueprint dngBlueprint = TMXMapGenerator.deferBlueprint(
                auxDungeonAuxMapId,
                "/tmx/maps/dungeon9.json",
                new String[] {"exit:" + schoolExitIndex},
                0L);

        // This redirect carries the school blueprint rather than a target position.
        putRedirect(placer, "default", placer.gendata.makeAuxMapSceneId("school:gameStart"), schoolblueprint);


        placer.labeledBlock("schoolTeleport").setOnPlayerTouch(new ScriptHook(
                placer.labeledBlock("schoolTeleport"),
                "scripts.SaveAfterGenerateTeleportScript",
                dngBlueprint, auxDungeonEntranceSceneId));

        placer.setRoomKind(ISceneMappingLinks.RoomKind.SCHOOL);
        placer.setTitle("School");
    }
}
