/*
 * Announces a new contact by name in the shared new-thing dialogue; portraitOrDefault keeps the
 * given config when it has a portrait and otherwise substitutes a config holding only a default
 * portrait path.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.json.JSON;

public class NewContactLayer extends NewThingLayer {

	public NewContactLayer(GameEngine engine, JSON pconfig) {
		super(engine, portraitOrDefault(pconfig), "New Contact", pconfig.getString("name"),
				"Call this person using the telephone in your inventory.");
	}
	
	protected static JSON portraitOrDefault(JSON pconfig) {
		if (pconfig.has("portrait"))
			return pconfig;
		else
			return JSON.object("portrait", "/dialogue/portraits/misc-default.png");
	}
}
