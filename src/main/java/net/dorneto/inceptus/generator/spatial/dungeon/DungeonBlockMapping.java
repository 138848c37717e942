/*
 * Configures the block mapping for one dungeon scene. The constructor chooses the config bundles
 * from the room generator's parameters, then runs init. getLockKind turns room link kinds into the
 * locks that init built, and the conversion scripts rely on the stored scene.
 */
package net.dorneto.inceptus.generator.spatial.dungeon;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.inceptus.generator.dungeon.DungeonRoomGenerator;
import net.dorneto.inceptus.generator.dungeon.RoomLinkKind;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.spatial.LockKind;

public class DungeonBlockMapping extends SpatialBlockMapping {

    protected Scene scene;
    protected DungeonRoomGenerator roomGen;

    public DungeonBlockMapping(Scene scene, DungeonRoomGenerator roomGen) {
        // The spatial client is built from the same generator and scene that are stored below.
        super(new DungeonSpatialClient(roomGen, scene));
        this.roomGen = roomGen;
        this.scene = scene;
        // Bundles merge in this order: dungeon, the theme's biome, cave when the theme is a cave,
        // then the equipment key's id when one is set.
        List<String> bundles = new ArrayList<String>();
        bundles.add("dungeon");
        bundles.add(roomGen.getParams().theme.getBiomeId());
        if (roomGen.getParams().theme.isCave())
            bundles.add("cave");
        if (roomGen.getParams().equipmentKey != null)
            bundles.add(roomGen.getParams().equipmentKey.id());
        // init comes last, once scene and roomGen are set.
        init(roomGen.getExtraData().itemValues, bundles);
    }

    public Scene getScene() { return scene; }

    public LockKind getLockKind(RoomLinkKind kind) {
        switch (kind) {
            case BLUE_LOCK: return getLocks().get("blue_lock");
            case RED_LOCK: return getLocks().get("red_lock");
            case GREEN_LOCK: return getLocks().get("green_lock");
            // Searches the locks in config order for the first one whose key is an equipment key
            // for the generator's equipment item. If none matches, it throws.
            case EQUIPMENT_LOCK:
                GameItem equipment = roomGen.getEquipmentKey();
                for (LockKind lk : getLocks().values()) {
                    if (lk.key instanceof EqKeyItem &&
                            equipment.id().equals(((EqKeyItem)lk.key).itemId)) {
                        return lk;
                    }
                }
                throw new RuntimeException("No lock for key "+
                    equipment.id());
            case HIDDEN: return getLocks().get("hidden_lock");
            // Any other link kind gets no lock. A named lock missing from the config also yields
            // null.
            default: return null;
        }
    }

}
