/*
 * Records a script class name, the id of the object it is attached to and an argument list, and
 * starts a fresh script instance from that record on each startScript call. Starting loads the
 * class through the ScriptLoader asset, injects the context, runs start under ScriptErrorHandler
 * and registers the script with the world only when start succeeded. Deferred holds a name and
 * arguments parsed from text before an object to attach to is known.
 */
package net.dorneto.inceptus.scripting;

import assets.Assets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.view.Spriter;
import net.dorneto.json.JSON;

public class ScriptHook implements IScriptHook {
    private static final long serialVersionUID = 1L;
    private final String scriptName;
    private final String attachedToId;
    /**
     * Owned by this hook: every constructor copies into a new list, so appendArg and prependArg
     * never touch the caller's array or another hook's list.
     */
    private final List<Object> args;
    /**
     * Only withIcon sets it; the copying constructors leave it null.
     */
    private Spriter icon;

    public ScriptHook(GameObject attachedTo,
            Class<? extends IScript> scriptClass, Object... args) {
        this(attachedTo, scriptClass.getName(), args);
    }
    public ScriptHook(GameObject attachedTo, String scriptName, Object... args) {
        super();
        this.scriptName = scriptName;
        this.attachedToId = attachedTo.id;
        this.args = new ArrayList<>(Arrays.asList(args));
    }
    public ScriptHook(GameObject attachedTo, ScriptHook copy) {
        this.scriptName = copy.scriptName;
        this.attachedToId = attachedTo.id;
        this.args = new ArrayList<>(copy.args);
    }
    public ScriptHook(GameObject attachedTo, Deferred deferred) {
        this(attachedTo, deferred.scriptName, deferred.args);
    }
    public ScriptHook(ScriptHook copy) {
        this.scriptName = copy.scriptName;
        this.attachedToId = copy.attachedToId;
        this.args = new ArrayList<>(copy.args);
    }

    public Spriter icon() {
        return icon;
    }
    public ScriptHook withIcon(Spriter icon) {
        ScriptHook copy = new ScriptHook(this);
        copy.icon = icon;
        return copy;
    }

    public String getScriptName() {
        return scriptName;
    }

    public boolean isScript(Class<? extends IScript> cls) {
        return scriptName.equals(cls.getName());
    }

    public String getAttachedToId() {
        return attachedToId;
    }

    public void appendArg(Object arg) {
        args.add(arg);
    }
    public void prependArg(Object arg) {
        args.add(0, arg);
    }

    protected void setContext(IScript<?> script, IWorld world, Scene scene,
            PlayerMob activator) {
        script.setWorld(world);
        script.setScene(scene);
        script.setAttachedToId(attachedToId);
        script.setPlayer(world.getPlayer());
        script.setActivator(activator);
        // Passes a fresh array each time, so a started script's array does not change if this
        // hook's list is edited later.
        script.setArgs(args.toArray());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void startScript(IWorld world, Scene scene, PlayerMob activator) {
        // The script receives the scene from the scene persist with the passed scene's id, not the
        // passed object itself.
        Scene persistScene = world.getPersist(Persist.Kind.SCENE).getScene(scene.id);
        
        try {
            IScript<GameObject> script = Assets.getInstance()
                    .getLoader(ScriptLoader.class).newInstance(scriptName);
            setContext(script, world, persistScene, activator);
            if (ScriptErrorHandler.wrap(script, new ScriptErrorHandler.ScriptStart(script))) {
                world.startScript(persistScene, script);
            }
        } catch (Exception e) {
            // Covers failures to load or instantiate the class; errors inside start are already
            // caught by wrap and only skip registration.
            throw new RuntimeException("Unable to start script "+scriptName, e);
        }
    }

    public static class Deferred {
        private String scriptName;
        private Object[] args;

        public Deferred(String scriptName, Object... args) {
            this.scriptName = scriptName;
            if (args == null) {
                args = new Object[] {};
            }
            this.args = args;
        }

        public static Deferred fromString(String str) {
            str = str.trim();
            String scriptName = str;
            Object[] args = null;

            // For example 'Door(1, "a")' yields name Door and the JSON text [1, "a"] as arguments;
            // without a parenthesis the whole trimmed string is the name and args stays null,
            // which the constructor turns into an empty array.
            int lpar = str.indexOf('(');
            if (lpar != -1) {
                scriptName = str.substring(0,lpar);
                int rpar = str.lastIndexOf(')');
                // The last ')' must be the final character, so 'A(1) x' is rejected with
                // IllegalArgumentException.
                if (rpar != str.length()-1) {
                    throw new IllegalArgumentException("Missing close paren");
                }
                String argstr = str.substring(lpar+1, rpar);
                args = JSON.parse("["+argstr+"]").asArray(JSON.cPrimitive);
            }

            return new Deferred(scriptName, args);
        }
    }

    @Override
    public IScriptHook add(IScriptHook more) {
        // Returns a new MultiScriptHook and leaves this hook unchanged.
        return new MultiScriptHook(this, more);
    }
}
