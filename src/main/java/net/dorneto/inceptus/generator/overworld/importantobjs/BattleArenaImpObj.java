/*
 * Places a cave object on the overworld whose teleport block leads into a separately built
 * battle-arena map. fixupTiles first registers an exit redirect next to the teleport block. It
 * then hooks that block so that touching it runs the teleport script with a deferred blueprint.
 * The blueprint's exit parameter names that redirect.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import java.util.List;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;

public class BattleArenaImpObj extends OverworldObject {

    public BattleArenaImpObj() {
        super("BattleArena", "/tmx/objects/battle-arena.json", "teleport");
    }

    @Override
    protected List<Group> getKeyFilteredGroups(GenData data) {
        return getKeyFilteredGroupsAtLeast(data);
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        String ba_map = placer.gendata.makeAuxMapId("battle-arena");
        String ba_scene = placer.gendata.makeAuxMapSceneId("battle-arena:default");

        // The return point is the teleport block's offset within its scene plus (0.5, 1.5); a
        // block at (3, 4) gives (3.5, 5.5).
        String lex_redir = putRedirect(placer, "battle-arena-exit",
                placer.labeledScene("teleport").id,
                new Vec2D(placer.offsetWithinScene(
                               placer.label("teleport"))).add(0.5,1.5));

        placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
                        placer.labeledBlock("teleport"),
                        "scripts.GenerateTeleportScript",
                        TMXMapGenerator.deferBlueprint(
                            ba_map,
                            "/tmx/maps/battle-arena.json",
                            new String[] {"exit:"+lex_redir},0),
                        ba_scene));

        placer.setRoomKind(ISceneMappingLinks.RoomKind.ELDER_CAVE);
        placer.setTitle("Strange Cave");
    }

}
