/*
 * Places a bridge object configured from JSON, which supplies the template path, the target map
 * and scene ids and a side bias. fixupTiles registers an exit redirect at the teleport block and
 * hooks that block to a parameterless bridge blueprint. choosePos pushes the base placement
 * against one edge of the allowed rectangle.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class BridgeImpObj extends OverworldObject {

    JSON config;

    public BridgeImpObj(JSON config) {
        super("Bridge", config.getString("tmx"), "teleport");
        this.config = config;
    }

    @Override
    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        putRedirect(placer, "bridge-exit",
                placer.labeledScene("teleport").id,
                new Vec2D(placer.offsetWithinScene(
                                placer.label("teleport"))).add(0.5,1.5));

        // String.replace swaps every '*' in the configured ids for the world's normalized name, so
        // one config can serve any world.
        String map_id = config.getString("targetMap").replace("*",
                placer.gendata.normalizedWorldName);
        String scn_id = config.getString("targetScene").replace("*",
                placer.gendata.normalizedWorldName);

        placer.labeledBlock("teleport").setOnPlayerTouch(new ScriptHook(
                        placer.labeledBlock("teleport"),
                        "scripts.GenerateTeleportScript",
                        TMXMapGenerator.deferBlueprint(
                            map_id,
                            "/tmx/maps/bridge.json",
                            new String[0],0),
                        scn_id));

        placer.setRoomKind(ISceneMappingLinks.RoomKind.HOUSE);
        placer.setTitle("Bridge");
    }

    @Override
    public Vec2I choosePos(Random r, Rect2I rect) {
        int w = getWidth();
        int h = getHeight();

        Vec2I pos = super.choosePos(r, rect);

        // A bias snaps one coordinate to that side of rect and keeps the other; with bias E,
        // rect.right() 50 and width 6, x becomes 44. Any value other than the four compass
        // directions keeps the base pick.
        Direction bdir = config.opt(JSONUtil.cEnum(Direction.class), "positionBias");
        if (bdir == Direction.N)
            return new Vec2I(pos.x, rect.y);
        else if (bdir == Direction.E)
            return new Vec2I(rect.right()-w, pos.y);
        else if (bdir == Direction.S)
            return new Vec2I(pos.x, rect.bottom()-h);
        else if (bdir == Direction.W)
            return new Vec2I(rect.x, pos.y);
        return pos;
    }

}
