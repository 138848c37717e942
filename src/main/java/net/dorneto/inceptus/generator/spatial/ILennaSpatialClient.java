/*
 * Supplies the game-side context that spatial stylists and conversion scripts query: a shared
 * random source, the area theme, chaos scaling, key items, player inventory checks and scene-edge
 * tests.
 */
package net.dorneto.inceptus.generator.spatial;

import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.spatial.KeyItem;

public interface ILennaSpatialClient {
    Random getRandom();
    ISpatialAreaTheme getAreaTheme();
    double getChaosModifier();
    GameItem getAreaPrimaryKey();
    int getKeyValue(GameItem key);
    boolean playerHas(KeyItem key);
    boolean isSceneEdge(int x, int y);
}
