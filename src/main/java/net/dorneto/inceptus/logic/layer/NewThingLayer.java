/*
 * Dialogue layer shown for any newly gained thing: it turns off the text blip, uses the white
 * style, shows a bold "category: name" heading, places the box in the middle and sweeps it in, and
 * asks the view factory for its own view.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.json.JSON;

public class NewThingLayer extends DialogueLayer {
	
	public NewThingLayer(GameEngine engine,
			JSON pconfig, String titleCat, String name, String description) {
		super(engine, pconfig, description);
		textblip = null;
		style = "white";
		formattedName = "#{font:bold}"+titleCat+": "+name;
		setPosition(Position.MIDDLE);
		setSweepIn(true);
	}
	
	@Override
	public ILayerView<?> getView(ILayerViewFactory fac, ILayerView<?> chain) {
		return fac.makeNewThingLayerView(chain, this);
	}
}
