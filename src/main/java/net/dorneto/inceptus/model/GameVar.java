/*
 * Holds a named JSON value for the game. The text form is what gets serialized, and the parsed
 * form is rebuilt on demand, so typed getters work after loading.
 */
package net.dorneto.inceptus.model;

import net.dorneto.json.JSON;

public class GameVar extends GameObject {

  private static final long serialVersionUID = 1L;

  /**
   * Transient, and restored by getValue() from valueStr.
   */
  transient private JSON value;
  private String valueStr;

  public GameVar(String parserId, JSON value) {
    super(parserId);
    setValue(value);
  }

  @Override
  protected void updateChildParents() {
    // nop
  }

  public JSON getValue() {
    if (value == null)
      value = JSON.parse(valueStr);
    return value;
  }

  /**
   * A JSON string comes back without quoting. Any other value comes back as its toString() text.
   */
  public String getString() {
    return getValue().isString() ? getValue().asString() : getValue().toString();
  }
  public double getDouble() {
    return getValue().asDouble();
  }
  public int getInteger() {
    return getValue().asInt();
  }
  public long getLong() {
    return getValue().asLong();
  }
  public boolean getBoolean() {
    return getValue().asBoolean();
  }

  /**
   * The value must be non-null, since its repr() text is stored for serialization.
   */
  public void setValue(JSON value) {
    this.value = value;
    this.valueStr = value.repr();
    changed();
  }
}
