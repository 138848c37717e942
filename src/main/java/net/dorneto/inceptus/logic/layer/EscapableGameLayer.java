/*
 * Lets cancel or pause close the layer by popping it unless it was marked non-cancelable; a key
 * the parent handler already consumed is never treated as a close request.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;

public abstract class EscapableGameLayer extends GameLayer {

	private boolean cancelable = true;

	public EscapableGameLayer(GameEngine engine) {
		super(engine);
	}

	public void setCancelable(boolean c) { this.cancelable = c; }
	public boolean isCancelable() { return cancelable; }

	public void close() { engine.popLayer(this); }

	@Override
	public boolean onKeyDown(Key k) {
		if      (super.onKeyDown(k))
			return true;
		else if (cancelable &&
				(k.isCancel() || k.isPause())) {
			close();
			return true;
		}
		else
			return false;
	}

}
