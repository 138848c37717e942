/*
 * Runs script code so that any failure is printed with its stack trace and shown to the user as a
 * text box layer on the engine instead of propagating; the IScript and ScriptContext overloads
 * only pick which engine to use.
 */
package net.dorneto.inceptus.scripting;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;

public class ScriptErrorHandler {
    public interface ScriptFunction<T> {
        T run() throws Exception;
    }
    public interface ScriptAction {
        void run() throws Exception;
    }
    /**
     * Adapts script.start to ScriptAction so it can pass through wrap; ScriptTick below does the
     * same for tick.
     */
    public static class ScriptStart implements ScriptAction {
        private IScript<?> script;
        public ScriptStart(IScript<?> script) {
            this.script = script;
        }
        @Override
        public void run() {
            script.start();
        }
    }
    public static class ScriptTick implements ScriptAction {
        private IScript<?> script;
        public ScriptTick(IScript<?> script) {
            this.script = script;
        }
        @Override
        public void run() {
            script.tick();
        }
    }

    public static boolean wrap(IScript<?> script, ScriptAction action) {
        return wrap(script.getEngine(), action);
    }
    public static boolean wrap(ScriptContext context, ScriptAction action) {
        return wrap(context.getEngine(), action);
    }
    public static boolean wrap(GameEngine engine, ScriptAction action) {
        // Catches Throwable, so errors such as StackOverflowError are reported too; returns true
        // on success and false after reporting.
        try {
            action.run();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            engine.pushLayer(new TextBoxLayer(engine,
                    "Script error. Please contact the developer."));
            return false;
        }
    }

    public static <T> T wrap(IScript<?> script, ScriptFunction<T> function) {
        return wrap(script.getEngine(), function);
    }
    public static <T> T wrap(ScriptContext context, ScriptFunction<T> function) {
        return wrap(context.getEngine(), function);
    }
    public static <T> T wrap(GameEngine engine, ScriptFunction<T> function) {
        // Returns null after a failure, which callers cannot tell apart from a function that
        // itself returned null.
        try {
            return function.run();
        } catch (Throwable e) {
            e.printStackTrace();
            engine.pushLayer(new TextBoxLayer(engine,
                    "Script error. Please contact the developer."));
            return null;
        }
    }
}
