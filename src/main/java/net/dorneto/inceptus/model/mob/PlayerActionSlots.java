/*
 * Tracks what each action Key's slot currently shows. A slot holds either a fixed Kind, drawn from
 * a row of the "actions" sheet, or a CustomKind that wraps any Spriter. Keys never set report
 * ITEM. setSlot keeps the map sparse by removing a key rather than storing ITEM.
 */
package net.dorneto.inceptus.model.mob;

import java.util.EnumMap;

import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.Spriter;

public class PlayerActionSlots {
  public static interface ISlotKind {
    public ISprite getSprite(ISpriteFactory factory);
  }

  public static class CustomKind implements ISlotKind {
    private Spriter spriter;

    public CustomKind(Spriter spriter) {
      this.spriter = spriter;
    }

    @Override
    public ISprite getSprite(ISpriteFactory factory) {
      return spriter.createSprite(factory);
    }
  }

  public static enum Kind implements ISlotKind {
    /**
     * ITEM uses a bare Spriter with no sheet name or row set.
     */
    ITEM,
    INTERACT("actions", 0),
    DIVE("actions", 1),
    NOTHING("actions", 2),
    DASH("actions", 3);

    private final Spriter spriter;
    private Kind(Spriter spriter) {
      this.spriter = spriter;
    }
    private Kind(String sheetName, int sheetRow) {
      this(createSpriter(sheetName, sheetRow));
    }
    private Kind() {
      this(new Spriter());
    }

    @Override
    public ISprite getSprite(ISpriteFactory factory) {
      return spriter.createSprite(factory);
    }

    /**
     * Static because it runs as an argument to this(...), before the enum instance exists.
     */
    private static Spriter createSpriter(String sheetName, int sheetRow) {
      Spriter spriter = new Spriter();
      spriter.setSheetName(sheetName);
      spriter.setSheetRow(sheetRow);
      return spriter;
    }
  }


  private EnumMap<Key,ISlotKind> slots;
  /**
   * Every key absent from the map reads as this value.
   */
  private ISlotKind defaultValue = Kind.ITEM;

  public PlayerActionSlots() {
    slots = new EnumMap<Key,ISlotKind>(Key.class);
    reset();
  }

  public void reset() {
    slots.clear();
  }

  public ISlotKind slot(Key key) {
    // A key set through setSlot(key, null) is stored with a null value, so this returns null for
    // it rather than the default.
    if (slots.containsKey(key))
      return slots.get(key);
    else
      return defaultValue;
  }

  public void setSlot(Key key, ISlotKind kind) {
    // The test is by identity: setting ITEM removes the key, while any other kind, including any
    // CustomKind, is stored.
    if (kind == defaultValue)
      slots.remove(key);
    else
      slots.put(key, kind);
  }
}
