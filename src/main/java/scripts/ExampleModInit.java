package scripts;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.scripting.IGameInitScript;

/**
 * Game init script of the example mod (mods/example), run once when the engine starts: it notes
 * in the log that the mod is active.
 */
public class ExampleModInit implements IGameInitScript {
	@Override
	public void init(GameEngine engine) {
		System.out.println("Example mod: game init script ran");
	}
}
