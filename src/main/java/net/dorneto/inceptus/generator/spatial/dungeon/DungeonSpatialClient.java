/*
 * Answers the spatial generator's questions about a dungeon room using the room generator and the
 * scene. The answers cover the random source, theme, primary key, scene edges, key values, what
 * the player owns, and a chaos factor.
 */
package net.dorneto.inceptus.generator.spatial.dungeon;

import java.util.Random;

import net.dorneto.inceptus.generator.dungeon.DungeonRoomGenerator;
import net.dorneto.inceptus.generator.dungeon.RoomLinkKind;
import net.dorneto.inceptus.generator.dungeon.RoomStyle;
import net.dorneto.inceptus.generator.spatial.ILennaSpatialClient;
import net.dorneto.inceptus.generator.spatial.ISpatialAreaTheme;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.spatial.KeyItem;

public class DungeonSpatialClient implements ILennaSpatialClient {

    protected DungeonRoomGenerator roomGen;
    protected Scene scene;

    public DungeonSpatialClient(DungeonRoomGenerator roomGen, Scene scene) {
        this.roomGen = roomGen;
        this.scene = scene;
    }

    public Random getRandom() { return roomGen.getRandom(); }

    public ISpatialAreaTheme getAreaTheme() {
        return roomGen.getParams().theme; }

    public GameItem getAreaPrimaryKey() {
        return roomGen.getParams().equipmentKey; }

    /**
     * True only on the outermost ring of cells. In a 10 by 8 scene, that means x is 0 or 9, or y
     * is 0 or 7.
     */
    public boolean isSceneEdge(int x, int y) {
        return x == 0 || y == 0 ||
            x == scene.getWidth()-1 || y == scene.getHeight() - 1; }

    /**
     * Only the generator's equipment item has a value, taken from the EQUIPMENT_LOCK symbol. Any
     * other item gets -1.
     */
    public int getKeyValue(GameItem key) {
        if (roomGen.getEquipmentKey().id().equals(key.id()))
            return roomGen.getSymbol(RoomLinkKind.EQUIPMENT_LOCK).getValue();
        else
            return -1;
    }

    /**
     * Only equipment keys can be checked against the player's items. Any other kind of key counts
     * as not owned.
     */
    public boolean playerHas(KeyItem key) {
        if (!(key instanceof SpatialBlockMapping.EqKeyItem))
            return false;
        return roomGen.playerHas(((SpatialBlockMapping.EqKeyItem)key).itemId);
    }

    /**
     * Corridor rooms get a factor of 4, and every other room style gets 1.
     */
    public double getChaosModifier() {
        if (roomGen.roomStyle == RoomStyle.CORRIDOR)
            return 4;
        else
            return 1;
    }

}
