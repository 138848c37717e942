/*
 * Places a palace whose top must back onto a wall row of its scene, at a key level read from
 * configuration. Placement adds two return points, one below the "teleport" label and one on the
 * "sewer" label. It hooks both blocks to a teleport script that builds the palace interior map. It
 * then stretches the palace's top row up to row 1 of its first scene and tags the room as a
 * palace.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;

public class PalaceImpObj extends OverworldObject {

    private int keyLevel;

    public PalaceImpObj(JSON config) {
        super("Palace", "/tmx/objects/palace.json", "teleport", "sewer");
        keyLevel = config.asInt();
    }

    @Override
    protected int requiredKeyLevel(GenData data) {
        return keyLevel;
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer p) {

        String scriptsAuxMapId = p.gendata.makeAuxMapId("palace");
        String paletteAuxMapSceneId = p.gendata.makeAuxMapSceneId("palace:default");
        String exitsAuxMapSceneId = p.gendata.makeAuxMapSceneId("palace:sewer-exit");


        String exitId = "palace-exit";
        String exit2Id = "palace-sewer-exit";
        // An offset of (0.5, 1.5) lands in the middle of the tile just below the teleport block.
        putRedirect(p, exitId, p.labeledScene("teleport").id,
                  new Vec2D(p.offsetWithinScene(p.label("teleport"))).add(0.5, 1.5));
        putRedirect(p, exit2Id, p.labeledScene("sewer").id,
                new Vec2D(p.offsetWithinScene(p.label("sewer"))).add(0.5, 0.5));
        Block exitBlock = p.labeledBlock("teleport");
        // Touching the teleport block leads to the interior's default scene, while looting the
        // sewer block leads to its sewer-exit scene; both hooks use the same aux map id and palace
        // map.
        exitBlock.setOnPlayerTouch(new ScriptHook(
                exitBlock,
                "scripts.GenerateTeleportScript",
                TMXMapGenerator.deferBlueprint(scriptsAuxMapId,
                        "/tmx/maps/palace.json",
                        new String[] { },
                        0L),
                paletteAuxMapSceneId));
        Block exitBlock2 = p.labeledBlock("sewer");
        exitBlock2.setOnLoot(new ScriptHook(
                exitBlock2,
                "scripts.GenerateTeleportScript",
                TMXMapGenerator.deferBlueprint(scriptsAuxMapId,
                        "/tmx/maps/palace.json",
                        new String[] { },
                        0L),
                exitsAuxMapSceneId));
        Scene s = p.scene(0,0);
        Vec2I off = p.offsetWithinScene(0,0);
        // For each column the palace covers in its first scene, rows 1 up to just above the palace
        // copy the block at the palace's top row, so the palace reaches the wall row; row 0 is
        // left alone.
        for (int x =off.x; x<off.x+getWidth();x++)
            for (int y=1; y<off.y;y++)
                s.getBlock(x,y).reset(s.getBlock(x,off.y).getIndex());
        p.mappingLinks().roomKind = ISceneMappingLinks.RoomKind.PALACE;
        p.mappingLinks().title = "Palace";
    }

    /**
     * Blocks that are never passable or are secret trees count as wall.
     */
    protected boolean isWall(Block b) {
        return b.isNeverPassable() ||
               b.getProperties().id().equals("secret_tree");
    }

    @Override
    public boolean isApplicableTo(GenData data, Group g) {
        if (!super.isApplicableTo(data, g))
            return false;

        // Beyond fitting, the scene at the group's centre must be wall along all of row 0, and row
        // 1 must belong to the group at every column but the first and last, checked through the
        // negated scene offset.
        Scene scene = data.getScene(g.center);
        Vec2I sceneOff = data.getSceneOffset(g.center),
            negSceneOff = new Vec2I(-sceneOff.x, -sceneOff.y);

        for (int x=0; x < scene.getWidth(); x++) {
            if (!isWall(scene.getBlock(x, 0)))
                return false;

            if (x > 0 && x < scene.getWidth()-1) {
                Vec2I scenePosRel = negSceneOff.add(x,1);
                if (!g.xyset.contains(scenePosRel))
                    return false;
            }
        }
        return true;
    }

}
