/*
 * Chooses a ledge tile number from the heights of a cell's eight neighbours. The heights are
 * packed into an EightBox, and matchRule walks a rule list in order, returning the first rule
 * whose pattern agrees with the box or null when none does. RULES lists tightly specified patterns
 * first and looser ones reusing the same tile numbers after, so list order decides the winner when
 * several patterns match.
 */
package net.dorneto.inceptus.generator.util;

public class LedgeMatching {
  
  public static TilingRule matchRule(EightBox eb) {
    return matchRule(RULES, eb);
  }
  
  public static TilingRule matchRule(TilingRule[] rules, EightBox eb) {
    for (TilingRule rule : rules) {
      if (rule.pattern.matches(eb))
        return rule;
    }
    return null;
  }
  
  /**
   * __ acts as a wildcard on either side, so matching is symmetric: __ agrees with anything, and
   * LOW and HIGH agree only with themselves.
   */
  public static enum Value {
    LOW,
    __,
    HIGH;

    public boolean matches(Value v) {
      if (this == __ || v == __)
        return true;
      else
        return this == v;
    }
  }

  public static class EightBox {
    private Value[] vals;

    /**
     * Slots start null. In matchRule the rule pattern is the receiver, so an unset slot in the
     * tested box matches only a __ in the pattern.
     */
    public EightBox() {
      this.vals = new Value[8];
    }

    /**
     * The length is checked only when assertions are enabled.
     */
    public EightBox(Value... vals) {
      assert vals.length == 8;
      this.vals = vals;
    }

    /**
     * Slots run in reading order with dy as the row, top row first and the centre skipped. The
     * offset of -1 closes the centre's gap: (-1,0) gives 0+3 = 3, while (1,0) gives 2+3-1 = 4 and
     * (1,1) gives 2+6-1 = 7.
     */
    protected int getIndex(int dx, int dy) {
      assert dx != 0 || dy != 0;
      int ofs = 0;
      if ((dy == 0 && dx > 0) || dy > 0)
        ofs = -1;
      int i = (dx+1) + (dy+1)*3 + ofs;
      assert i >= 0 && i < 8;
      return i;
    }
    
    public Value get(int dx, int dy) {
      return vals[getIndex(dx, dy)];
    }
    
    public void set(int dx, int dy, Value v) {
      vals[getIndex(dx, dy)] = v;
    }

    public boolean matches(EightBox b) {
      for (int dx = -1; dx < 2; dx++)
        for (int dy = -1; dy < 2; dy++) {
          if (dx == 0 && dy == 0)
            continue;
          if (!get(dx,dy).matches(b.get(dx,dy)))
            return false;
        }
      return true;
    }
    
    /**
     * An unset slot counts as not HIGH.
     */
    public boolean isAllHigh() {
      for (Value v : vals) {
        if (v != Value.HIGH)
          return false;
      }
      return true;
    }
  }
  
  public static class TilingRule {
    public final int tile;
    public final EightBox pattern;

    public TilingRule(int tile, EightBox pattern) {
      this.tile = tile;
      this.pattern = pattern;
    }
  }
  
  /**
   * These aliases must stay above RULES: static fields initialise in textual order, so moving
   * RULES first would fill the table with nulls.
   */
  private static Value __ = Value.__;
  private static Value LOW = Value.LOW;
  private static Value HIGH = Value.HIGH;
  

  /**
   * Each box is laid out as it appears: top row, left and right, bottom row. Tiles 9 to 12 each
   * need seven HIGH neighbours and one LOW corner. Every rule before the last three has at least
   * one LOW, so an all-HIGH box first matches the tile 2 rule in the final group.
   */
  public static TilingRule[] RULES = new TilingRule[] {
      new TilingRule(1, new EightBox(__,  LOW,  __,
                                     LOW,       HIGH,
                                     __,   HIGH, HIGH)),
      
      new TilingRule(2, new EightBox(__,  LOW,  __,
                                     HIGH,      HIGH,
                                     HIGH,  HIGH, HIGH)),
      
      new TilingRule(3, new EightBox(__,  LOW,  __,
                                     HIGH,      LOW,
                                     HIGH,  HIGH, __)),
      
      new TilingRule(4, new EightBox(__,  HIGH, HIGH,
                                     LOW,       HIGH,
                                     __,   HIGH, HIGH)),
      
      new TilingRule(5, new EightBox(HIGH,HIGH, __,
                                     HIGH,      LOW,
                                     HIGH,  HIGH, __)),
      
      new TilingRule(6, new EightBox(__,  HIGH, HIGH,
                                     LOW,       HIGH,
                                     __,   LOW, __)),
      
      new TilingRule(7, new EightBox(HIGH,HIGH, HIGH,
                                     HIGH,      HIGH,
                                     __,   LOW, __)),
                                     
      new TilingRule(8, new EightBox(HIGH,HIGH, __,
                                     HIGH,      LOW,
                                     __,   LOW, __)),
      
      new TilingRule(9, new EightBox(HIGH,HIGH, HIGH,
                                     HIGH,      HIGH,
                                     HIGH,  HIGH, LOW)),
      
      new TilingRule(10,new EightBox(HIGH,HIGH, HIGH,
                                     HIGH,      HIGH,
                                     LOW,   HIGH, HIGH)),
      
      new TilingRule(11,new EightBox(HIGH,HIGH, LOW,
                                     HIGH,      HIGH,
                                     HIGH,  HIGH, HIGH)),
      
      new TilingRule(12,new EightBox(LOW, HIGH, HIGH,
                                     HIGH,      HIGH,
                                     HIGH,  HIGH, HIGH)),
      
      new TilingRule(1, new EightBox(__,  __,   __,
                                     LOW,       HIGH,
                                     __,   HIGH, HIGH)),
      
      new TilingRule(3, new EightBox(__,  LOW,  __,
                                     HIGH,      __,
                                     HIGH,  HIGH, __)),
      
      new TilingRule(6, new EightBox(__,  HIGH, HIGH,
                                     __,        HIGH,
                                     __,   LOW, __)),
      
      new TilingRule(8, new EightBox(HIGH,HIGH, __,
                                     HIGH,      LOW,
                                     __,   __,  __)),
      
      new TilingRule(1, new EightBox(__,  LOW,  __,
                                     __,        HIGH,
                                     __,   HIGH, HIGH)),
      
      new TilingRule(3, new EightBox(__,  __,   __,
                                     HIGH,      LOW,
                                     HIGH,  HIGH, __)),
      
      new TilingRule(6, new EightBox(__,  HIGH, HIGH,
                                     LOW,       HIGH,
                                     __,   __,  __)),
      
      new TilingRule(8, new EightBox(HIGH,HIGH, __,
                                     HIGH,      __,
                                     __,   LOW, __)),
      
      new TilingRule(2, new EightBox(__,  __,   __,
                                     HIGH,      HIGH,
                                     HIGH,  HIGH, HIGH)),
      
      new TilingRule(4, new EightBox(__,  HIGH, HIGH,
                                     __,        HIGH,
                                     __,   HIGH, HIGH)),
      
      new TilingRule(5, new EightBox(HIGH,HIGH, __,
                                     HIGH,      __,
                                     HIGH,  HIGH, __)),
      
      new TilingRule(7, new EightBox(HIGH,HIGH, HIGH,
                                     HIGH,      HIGH,
                                     __,   __,  __)),
      
  };
}
