/*
 * A text box that adds an optional speaker name, portrait and font from a JSON config, any of
 * which may be absent, including the config itself being null. A portrait is either an image path
 * or a sprite from a named sheet, whose config also sets where the portrait sits, and having one
 * narrows the text by five columns. The name is nameFormat followed by the name, with placeholders
 * substituted each time it is read.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.sprites.Spritesheet;
import net.dorneto.inceptus.frontend.sprites.SpritesheetRegistry;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.json.JSON;

public class DialogueLayer extends TextBoxLayer {

	protected Picture portrait;
	protected Vec2I portraitPosition;
	
	protected JSON  dialogueConfig;
	
	protected String formattedName;
	protected String nameFormat = "";

	public DialogueLayer(GameEngine engine, JSON dialogueConfig, String text) {
		super(engine, text);
		
		this.dialogueConfig = dialogueConfig;
		formattedName = createFormattedName(dialogueConfig);
		
		// Default position, replaced only when the portrait comes from a spritesheet.
		portraitPosition = new Vec2I(8, 24);
		if (dialogueConfig != null &&
			dialogueConfig.has("portrait"))
			portrait = loadPortrait(dialogueConfig.get("portrait"));
		
		if (dialogueConfig != null && dialogueConfig.has("font"))
			setFont(dialogueConfig.getString("font"));

		// Re-applies the text after portrait and font are set, since defaultTextCols returns a
		// narrower width once a portrait exists.
		setText(this.text);
	}
	
	private Picture loadPortrait(JSON pconfig) {
		if (pconfig.isString())
			return new Pictures.Image(
					pconfig.asString());
		else {
			Spritesheet portraits = Assets.getInstance().
					getRegistry(SpritesheetRegistry.class).
					get(pconfig.getString("sheet"));
			portraitPosition = portraits.getConfig().portraitPosition();
			final int row;
			int col = 0;
			// "random" picks a random row and a random frame within it; a numeric index always
			// uses column 0.
			if (pconfig.get("index").isString() &&
				"random".equals(pconfig.getString("index"))) {
				row = (int) (Math.random() * portraits.getConfig().getRowCount());
				col = (int) (Math.random() * portraits.framesForRow(row));
			}
			else
				row = pconfig.getInt("index");
			return portraits.getSprite(row, col, Direction.O);
		}
	}
	
	/**
	 * Keeps the configured prefix but replaces the name; this relies on createFormattedName having
	 * stored nameFormat.
	 */
	public void hideName() { formattedName = (nameFormat != null ? nameFormat : "") + "???"; }

	public Picture getPortrait() {
		return portrait;
	}
	
	public Vec2I getPortraitPosition() {
		return portraitPosition;
	}
	
	public String getFormattedName() {
		if (formattedName == null) return null;
		// Returns null when no name was configured; otherwise substitution runs on every call.
		return GameDialog.substituteText(getEngine(), formattedName);
	}

	@Override
	protected int defaultTextCols() {
		if (portrait == null)
			return super.defaultTextCols();
		else
			return super.defaultTextCols() - 5;
	}

	@Override
	public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> view) {
		return factory.makeDialogueLayerView(view, this);
	}
	
	private String createFormattedName(JSON dialogueConfig) {
		if ( dialogueConfig == null)
			return null;
		else {
			String n =
				dialogueConfig.optString("name");
			// Stored as a side effect so hideName can reuse the prefix later.
			nameFormat =
				dialogueConfig.optString("nameFormat");
			// A name without a format gives the bare name; no name gives null even when a format
			// exists.
			if (n != null && nameFormat != null)
				return nameFormat + n;
			else if (n != null)
				return n;
			else
				return null;
		}
	}
	
}
