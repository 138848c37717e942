/*
 * Groups several hooks so that starting it starts each one in list order with the same world,
 * scene and activator.
 */
package net.dorneto.inceptus.scripting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerMob;

public class MultiScriptHook implements IScriptHook {
    private static final long serialVersionUID = 1L;

    private List<IScriptHook> hooks;

    public MultiScriptHook(IScriptHook... hooks) {
        this.hooks = new ArrayList<>(Arrays.asList(hooks));
    }

    @Override
    public void startScript(IWorld world, Scene scene, PlayerMob activator) {
        for (IScriptHook hook : hooks) {
            hook.startScript(world, scene, activator);
        }
    }

    @Override
    public IScriptHook add(IScriptHook more) {
        // Unlike ScriptHook.add, this changes the hook in place and returns it, so chained adds
        // build one growing list.
        this.hooks.add(more);
        return this;
    }
}
