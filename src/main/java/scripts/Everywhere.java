package scripts;

import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.scripting.AbstractScript;

/**
 * Started by the local player on every scene load that does not redirect. The
 * base game has nothing to do there, so the script ends at once.
 */
public class Everywhere extends AbstractScript<Scene> {
	@Override
	public void tick() {
	}

	@Override
	public boolean isFinished() {
		return true;
	}
}
