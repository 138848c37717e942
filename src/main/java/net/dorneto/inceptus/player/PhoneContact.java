/*
 * An immutable, serializable reference to a phone contact: an id that keys PhoneContactRegistry
 * and a path to a JSON portrait config read through the asset JSON loader. Display data such as
 * the name and picture is read from that config on every call, while per-contact settings come
 * from the registry by id.
 */
package net.dorneto.inceptus.player;

import assets.Assets;

import java.io.Serializable;
import java.util.Objects;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.json.JSON;

public class PhoneContact implements Serializable {

    public final String contactId, portraitPath;
    
    public PhoneContact(String contactId, String portraitPath) {
        this.contactId = contactId;
        this.portraitPath = portraitPath;
    }
    
    public static PhoneContact fromJSON(JSON json) {
        return new PhoneContact(
            json.getString("contactId"),
            json.getString("portraitPath"));
    }
    
    /**
     * Returns a new instance instead of changing this one, since both fields are final and take
     * part in equality.
     */
    public PhoneContact updatePortrait(String portraitPath) {
        return new PhoneContact(contactId, portraitPath);
    }
    
    public JSON getPortraitConfig() {
        return Assets.getInstance().getLoader(JSONLoader.class).get(portraitPath);
    }
    
    /**
     * Falls back to the default portrait image when the config has no string "portrait" entry.
     */
    public Picture getPortrait() {
        if (getPortraitConfig().isString("portrait"))
            return new Pictures.Image(getPortraitConfig().getString("portrait"));
        return new Pictures.Image("/dialogue/portraits/misc-default.png");
    }
    
    public String getName() {
        return getPortraitConfig().getString("name");
    }
    
    public PhoneContactConfig getConfig() {
        return Assets.getInstance().getRegistry(PhoneContactRegistry.class).get(contactId);
    }
    public PhoneContactConfig optConfig() {
        return Assets.getInstance().getRegistry(PhoneContactRegistry.class).opt(contactId);
    }
    
    /**
     * Equal only when both the id and the portrait path match, consistent with hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PhoneContact))
            return false;
        PhoneContact cmp = (PhoneContact) other;
        if (!cmp.contactId.equals(contactId))
            return false;
        if (!cmp.portraitPath.equals(portraitPath))
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(contactId, portraitPath);
    }
}
