package scripts;

import net.dorneto.inceptus.logic.layer.menu.DebugWarpSelectMenu;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.scripting.AbstractScript;

/**
 * The developer cheat (F2 with cheats enabled): opens the debug warp menu of the current map.
 */
public class TestScript extends AbstractScript<Scene> {
	@Override
	public void start() {
		getEngine().pushLayer(new DebugWarpSelectMenu(getEngine()));
	}

	@Override
	public void tick() {
	}

	@Override
	public boolean isFinished() {
		return true;
	}
}
