/*
 * Picks the key item that opens a given locked block, using a lock-and-key table loaded from a
 * JSON asset.
 */
package net.dorneto.inceptus.generator.util;

import assets.Assets;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockConfig;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.json.JSON;

public class CommonKeys {
  public static GameItem getKey(Block b) {
    JSON locksAndKeys = Assets.getInstance().getLoader(JSONLoader.class).
        get("/generation/locksandkeys.json");
    // A glitched-looking block takes the glitch key whenever the table defines one, ahead of the
    // lookup by kind.
    if (b.isGlitchedGraphic() && locksAndKeys.has("glitchKey")) {
      return ItemRegistry.generate(locksAndKeys.getString("glitchKey"));
    }
    JSON keys = locksAndKeys.get("keys");
    BlockConfig bType =
        Assets.getInstance().getRegistry(BlockRegistry.class).getByIndex(b.getIndex());
    // A kind with no entry in keys yields null, so callers must handle blocks that have no key.
    if (keys.has(bType.getKind())) {
      String keyID = keys.getString(bType.getKind());
      return ItemRegistry.generate(keyID);
    }
    return null;
  }
}
