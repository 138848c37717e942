/*
 * Places a loot trigger on one block of an area whose floor, blocks, random source and bounds come
 * from a subclass. placeLoot picks a starting strategy at random and falls through the rest in
 * order: breakable block beside floor, then water, then floor. Each strategy gathers candidates
 * for choosePos, which draws uniformly or by weight, with weights shrinking by distance from an
 * optional bias target. The chosen block gets a ScriptHook that fires when looted or, for floor,
 * when enemies are defeated.
 */
package net.dorneto.inceptus.generator.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.scripting.ScriptHook;

public abstract class GoodiePlacer {

  /**
   * These names are passed unchanged into every ScriptHook that placeLoot(Vec2I, boolean) creates.
   */
  private String dropPool;
  private String lootOnLootScript;
  private String lootOnEnemiesDefeatedScript;
  
  public GoodiePlacer(String lootOnLootScript, String lootOnEnemiesDefeatedScript, String dropPool) {
    this.lootOnLootScript = lootOnLootScript;
    this.lootOnEnemiesDefeatedScript = lootOnEnemiesDefeatedScript;
    this.dropPool = dropPool;
  }

  protected abstract Set<Vec2I> getUsableFloor();
  
  protected abstract Block getBlock(Vec2I pos);
  
  protected abstract Random getRandom();
  
  protected abstract boolean inAreaRange(Vec2I pos);
  
  /**
   * Returning null switches off distance bias; an override returning a position pulls choices
   * toward it.
   */
  protected Vec2I getBiasTargetPos() { return null; }
  
  protected boolean isDestructible(Block b) {
    return b.getIndex() == 32 ||
           b.getIndex() == 20 ||
           b.getIndex() == 34 ||
           b.getIndex() == 84;
  }

  protected abstract boolean destroyerItemObtained(Block b);
  
  protected Vec2I choosePos(List<Vec2I> positions,
      final UnaryFunction<Double,Vec2I> weightFun)
  {
    if (getBiasTargetPos() == null && weightFun == null) {
      return RandUtil.uniformChoice(getRandom(), positions);
    } else {
      Collection<Pair<Double,Vec2I>> positionsAndWeights =
          CollectionUtil.mapped(positions, new UnaryFunction<Pair<Double,Vec2I>,Vec2I>() {
            @Override
            public net.dorneto.gameutil.Pair<Double, Vec2I> run(Vec2I arg) {
              double weight = 1.0;
              if (weightFun != null)
                weight = weightFun.run(arg);
              double dist = 1.0;
              if (getBiasTargetPos() != null) {
                // Weight 3 at distance 2 becomes 3/(1+2) = 1.0; the added 1 keeps a cell on the
                // target from dividing by zero.
                dist = 1.0+getBiasTargetPos().distanceTo(arg);
              }
              return new Pair<Double,Vec2I>(weight/dist, arg);
            }
          });
      return RandUtil.choice(getRandom(), positionsAndWeights);
    }
  }
  
  protected Vec2I findDestructibleForLoot() {
    List<Vec2I> usable = new ArrayList<Vec2I>(getUsableFloor());
    List<Vec2I> options = new ArrayList<Vec2I>();
    for (Vec2I pos : usable) {
      for (Direction dir : Direction.CARDINALS) {
        Vec2I adj = pos.add(dir);
        Block b = getBlock(adj);
        // A block bordering two usable floor cells is added once for each, which doubles its
        // chance of being picked.
        if (isDestructible(b) && destroyerItemObtained(b))
          options.add(adj);
      }
    }
    if (options.size() < 1)
      return null;
    return choosePos(options, null);
  }
  
  protected Vec2I findWaterForLoot() {
//   water w/ normal floor neighbor
    List<Vec2I> waterTiles = new ArrayList<Vec2I>();
    for (Vec2I pos : getUsableFloor()) {
      Block b = getBlock(pos);
      if (b.isWater()) {
        waterTiles.add(pos);
      }
    }
    if (waterTiles.size() < 1)
      return null;
    return choosePos(waterTiles, new UnaryFunction<Double,Vec2I>() {
      @Override
      public Double run(Vec2I pos) {
        // Water with three dry neighbours weighs 4, while water enclosed by water weighs 1.
        return countNonwaterNeighbors(pos)+1.0;
      }
    });
  }
  
  protected int countWallNeighbors(Vec2I pos) {
    int nWallNeighbors = 0;
    for (Direction dir : Direction.CARDINALS) {
      Vec2I adj = pos.add(dir);
      // Cells outside the area count as walls, so floor at the edge scores as enclosed.
      if (inAreaRange(adj)) {
        if (getBlock(adj).isNeverPassable() || getBlock(adj).isDeepWater())
          nWallNeighbors++;
      } else
        nWallNeighbors++;
    }
    return nWallNeighbors;
  }
  
  protected int countNonwaterNeighbors(Vec2I pos) {
    int nNonWaterNeighbors = 0;
    for (Direction dir : Direction.CARDINALS) {
      Vec2I adj = pos.add(dir);
      if (inAreaRange(adj)) {
        if (!getBlock(adj).isWater())
          nNonWaterNeighbors++;
      } else
        nNonWaterNeighbors++;
    }
    return nNonWaterNeighbors;
  }

  protected Vec2I findFloorForLoot() {
//   ground w/ most wall neighbors
    List<Vec2I> floor = new ArrayList<Vec2I>(getUsableFloor());
    if (floor.size() < 1)
      return null;
    return choosePos(floor, new UnaryFunction<Double,Vec2I>() {
      @Override
      public Double run(Vec2I pos) {
        int nWallNeighbors = countWallNeighbors(pos);
        // A dry cell with three walls scores 3+4+1 = 8, one walled in on all four sides drops to
        // 0+4+1 = 5, and a water cell with two walls scores 3.
        if (nWallNeighbors == 4)
          nWallNeighbors = 0;
        if (!getBlock(pos).isWater())
          nWallNeighbors += 4;
        return nWallNeighbors+1.0;
      }
    });

  }
  
  public Vec2I placeLoot() {
    // nextInt(3) times nextInt(2) gives 0 with chance 2/3 and 1 or 2 with chance 1/6 each, and 0
    // lands on default. With no breaks, a strategy whose finder returns null falls through to the
    // next, so 0 can try all three while 2 tries only floor.
    switch (getRandom().nextInt(3) * getRandom().nextInt(2)) {
    default:
//    destructible w/ adjacent target
      Vec2I dest = findDestructibleForLoot();
      if (dest != null && placeLoot(dest, false))
        return dest;
      
    case 1:
      Vec2I water = findWaterForLoot();
      if (water != null && placeLoot(water, false))
        return water;
      
    case 2:
      Vec2I floor = findFloorForLoot();
      if (floor != null && placeLoot(floor, true))
        return floor;
    }
    return null;
  }
  
  protected boolean placeLoot(Vec2I pos, boolean trigger_on_kill) {
    Block b = getBlock(pos);
    if (trigger_on_kill) {
      b.setOnEnemiesDefeated(new ScriptHook(b, lootOnEnemiesDefeatedScript, dropPool));
    } else {
      b.setOnLoot(new ScriptHook(b, lootOnLootScript, dropPool));
    }
    return true;
  }

}
