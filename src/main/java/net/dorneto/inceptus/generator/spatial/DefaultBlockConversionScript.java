/*
 * Translates between spatial block kinds and game blocks using tables in the mapping's JSON
 * config. fromSpatial passes black boxes through, samples a random permitted glitch block for
 * glitch kinds, and otherwise looks up a registry id that may carry a directional suffix.
 * toSpatial goes the other way, trying the scripted and glitch cases first, then an exact id
 * table, then a kind table.
 */
package net.dorneto.inceptus.generator.spatial;

import assets.Assets;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockConfig;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.json.JSON;
import net.dorneto.spatial.BlockKind;

public class DefaultBlockConversionScript implements SpatialBlockMapping.IBlockConversionScript {

    /**
     * Offset added to the block index for ids marked "+dir?". It is 4 for every position here, and
     * subclasses can override it to vary it by position.
     */
    protected int getDirectionalOffset(SpatialBlockMapping mapping, Vec2I pos) {
        return 4;
    }

    @Override
    public Block fromSpatial(SpatialBlockMapping mapping, String sceneId, Vec2I pos,
                             SpatialBlockMapping.SpatialBlockKind kind) {
        // Black-box kinds already carry their game block index, so no table lookup is needed.
        if (kind instanceof SpatialBlockMapping.BlackBoxBlockKind) {
            return new Block(sceneId, ((SpatialBlockMapping.BlackBoxBlockKind) kind).block);
        }

        BlockRegistry blockRegistry = Assets.getInstance().getRegistry(BlockRegistry.class);

        if (kind.id().equals("glitch") || kind.id().equals("decorative_glitch")) {
            // Sample a glitch block
            List<SpatialBlockMapping.SpatialBlockKind> choices = new ArrayList<SpatialBlockMapping.SpatialBlockKind>();
            for (String id : mapping.getConfig().get("glitchBlocks").iterateArray(JSON.cString)) {
                // getBlock may return null for an unlisted id, and such an entry passes the filter
                // and stays among the choices.
                SpatialBlockMapping.SpatialBlockKind b = mapping.getBlock(id);
                // Skip blocks keyed to items the player lacks, and non-floor blocks on the scene edge
                if (b == null || (b.key == null || mapping.getClient().playerHas(b.key)) &&
                                 (b.providesFloor || !mapping.getClient().isSceneEdge(pos.x,pos.y))) {
                    choices.add(b);
                }
            }
            // The chosen kind is turned into a block by the mapping and flagged as a glitch, which
            // toSpatial later uses to map it straight back to "glitch".
            Random rand = mapping.getClient().getRandom();
            Block result = mapping.toLegend(sceneId, pos.x, pos.y, (BlockKind) RandUtil.uniformChoice(rand, choices));
            result.setGlitch(true);
            return result;
        } else {
            // A kind with no entry in spatialToBlockId yields null, so the caller gets no block
            // for that cell.
            String id = mapping.getConfig().get("spatialToBlockId").optString(kind.id());
            if (id == null) {
                return null;
            }

            int dirOffset = 0;
            // For example, "foo+dir?" becomes "foo", and with the default offset the result is
            // foo's registry index plus 4.
            if (id.endsWith("+dir?")) {
                id = id.substring(0, id.length()-"+dir?".length());
                dirOffset = getDirectionalOffset(mapping, pos);
            }

            BlockConfig blockConfig = blockRegistry.get(id);
            return new Block(sceneId, blockConfig.getIndex() + dirOffset);
        }
    }

    @Override
    public SpatialBlockMapping.SpatialBlockKind toSpatial(SpatialBlockMapping mapping, Block block) {
        // Scripted blocks have no spatial kind. The glitch flag is tested before the tables, so
        // any glitch block maps to "glitch" whatever its index.
        if (block.hasScript()) {
            return null;
        }
        if (block.isGlitch()) {
            return mapping.getBlock("glitch");
        }
        BlockRegistry blockRegistry = Assets.getInstance().getRegistry(BlockRegistry.class);
        BlockConfig blockConfig = blockRegistry.getByIndex(block.getIndex());

        // The exact-id table wins over the coarser kind table, and null is returned when neither
        // matches.
        String spatialId = mapping.getConfig().get("blockIdToSpatial").optString(blockConfig.id());
        if (spatialId != null) {
            return mapping.getBlock(spatialId);
        }

        spatialId = mapping.getConfig().get("blockKindToSpatial").optString(blockConfig.getKind());
        if (spatialId != null) {
            return mapping.getBlock(spatialId);
        }

        return null;
    }
}
