/*
 * Starts the script attached to a phone contact when a call happens, passing the calling number as
 * the script's first argument. A call from a number with no contact falls back to the contact
 * whose id is "default".
 */
package net.dorneto.inceptus.player;

import assets.Assets;

import net.dorneto.inceptus.scripting.ScriptContext;
import net.dorneto.inceptus.scripting.ScriptHook;

public class PhoneHelper {

    private PhoneHelper() {};
    
    public static void performCall(ScriptContext context, PhoneContactConfig contact, int fromNumber) {
        // script() returns null when the contact has no script; then there is nothing to run.
        ScriptHook hook = contact.script(context.getScene());
        if (hook == null)
            return;
        // The calling number becomes the first argument the script receives.
        hook.prependArg(fromNumber);
        hook.startScript(context.getWorld(), context.getScene(), null);
    }
    
    /**
     * A call from 42 with no contact on that number runs the "default" contact's script, still
     * passing 42.
     */
    public static void performCall(ScriptContext context, int fromNumber) {
        PhoneContactRegistry reg = Assets.getInstance().getRegistry(PhoneContactRegistry.class);
        PhoneContactConfig conf = reg.opt(fromNumber);
        if (conf == null)
            conf = reg.get("default");
        performCall(context, conf, fromNumber);
    }
    
    /**
     * Passes the contact's own number as the calling number.
     */
    public static void performCall(ScriptContext context, PhoneContactConfig contact) {
        performCall(context, contact, contact.number());
    }
}
