/*
 * A scene that points elsewhere. It holds a target id, an optional target position that starts as
 * null, and an optional deferred blueprint, and exposes them through the Scene redirect getters.
 * The redirect and position setters report through changed(), while setting the blueprint sends no
 * notification.
 */
package net.dorneto.inceptus.model;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;

public class RedirectScene extends Scene {
  private static final long serialVersionUID = 1L;
  private String redirect;
  private Vec2D redirectPosition;
  private DeferredBlueprint blueprint;
  public RedirectScene(String id, int width, int height, String redirect) {
    super(id, width, height);
    this.redirect = redirect;
    this.redirectPosition = null;
  }
  @Override public String getRedirect() {
    return redirect;
  }
  public void setRedirect(String redirect) {
    this.redirect = redirect;
    changed();
  }
  @Override public Vec2D getRedirectPosition() {
    return redirectPosition;
  }
  public void setRedirectPosition(Vec2D redirectPosition) {
    this.redirectPosition = redirectPosition;
    changed();
  }
  @Override public DeferredBlueprint getRedirectBlueprint() {
    return blueprint;
  }
  /**
   * Unlike the other setters, this one does not call changed(), so parents are not told about the
   * new blueprint.
   */
  public void setRedirectBlueprint(DeferredBlueprint blueprint) {
    this.blueprint = blueprint;
  }
}
