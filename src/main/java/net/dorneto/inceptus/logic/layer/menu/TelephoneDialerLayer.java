/*
 * Dials a four-digit phone number through a text-entry screen, prefilled with the player's first
 * contact's number. A valid entry closes the layer and places the call through PhoneHelper, using
 * a ScriptContext built from the world at construction. Backing out or cancelling pushes the layer
 * it came from back on, if one was given.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.logic.layer.GameLayer;
import net.dorneto.inceptus.player.PhoneContact;
import net.dorneto.inceptus.player.PhoneHelper;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.scripting.ScriptContext;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.json.JSON;

public class TelephoneDialerLayer extends TextEntryMenuLayer {

    private GameLayer previousLayer;
    private ScriptContext context;

    public TelephoneDialerLayer(GameEngine engine, GameLayer previousLayer) {
        super(engine,"/menus/telephonedialer.json");
        this.previousLayer = previousLayer;
        IWorld world = engine.getWorld();
        PlayerData pd = world.getPlayerData();
        // With no contacts the field starts empty. Otherwise it holds the first contact's number
        // string.
        if (pd.phoneContacts().size() > 0) {
            this.text = ((PhoneContact) pd.phoneContacts().get(0)).getConfig()
                    .numberString();
        } else {
            this.text = "";
        }
        this.context = new ScriptContext(world);
    }

    @Override
    protected void done(String text) {
        close();
        // done is reached only after validate accepted the text, so the parse succeeds. For
        // example, "0042" dials 42.
        int n = Integer.parseInt(text);
        PhoneHelper.performCall(context,n);
    }

    @Override
    protected void handleAction(String action, JSON obj) {
        // The string actions "ok", "backspace" and "back" are handled here. Arrays and any other
        // strings go to TextEntryMenuLayer.
        if (obj.isString()) {
            String a = obj.asString();
            if ("ok".equals(a))
                actionOk();
            else if ("backspace".equals(a))
                actionBackspace();
            else if ("back".equals(a))
                actionBack();
            else
                super.handleAction(action,obj);
        } else {
            super.handleAction(action,obj);
        }
    }

    @Override
    protected void actionBack() {
        super.actionBack();
        if (previousLayer != null)
            engine.pushLayer(previousLayer);
    }

    @Override
    protected boolean validate(String text) {
        try {
            Integer.parseInt(text);
            return text.length() == 4;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(Key key) {
        // CANCEL1 backs out on an empty field and otherwise deletes one character. It returns
        // true, so no other handler sees the key.
        if (key == Key.CANCEL1) {
            if ("".equals(this.text))
                actionBack();
            else
                actionBackspace();
            return true;
        }
        // Any other cancel key restores the previous layer and then still passes the key to the
        // superclass.
        if (key.isCancel() && previousLayer != null)
            engine.pushLayer(previousLayer);
        return super.onKeyDown(key);
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory,
            ILayerView<?> current) {
        return factory.makeTelephoneDialerLayerView(current,this);
    }

}
