/*
 * Holds one contact's settings parsed from its JSON asset: id, numeric phone number, importance
 * flag and an optional deferred script that runs when the contact is called.
 */
package net.dorneto.inceptus.player;

import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;

public class PhoneContactConfig {

    private final String contactId;
    private final int number;
    private final boolean important;
    private final ScriptHook.Deferred script;
    
    /**
     * "script" is optional; without it script(...) returns null.
     */
    public PhoneContactConfig(JSON json) {
        contactId = json.getString("id");
        number = json.getInt("number");
        important = json.getBoolean("important");
        if (json.has("script"))
            script = ScriptHook.Deferred.fromString(json.getString("script"));
        else
            script = null;
    }

    public String contactId() {
        return contactId;
    }

    public int number() {
        return number;
    }
    
    /**
     * Pads to four digits: 42 becomes "0042", and numberFullString gives "555-0042"; numbers above
     * 9999 print in full.
     */
    public String numberString() {
        return String.format("%04d", number);
    }
    
    public String numberFullString() {
        return "555-" + numberString();
    }

    public boolean important() {
        return important;
    }
    
    public ScriptHook script(GameObject parent) {
        if (script == null)
            return null;
        return new ScriptHook(parent, script);
    }
}
