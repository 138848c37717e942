/*
 * One choosable menu entry: text, an optional description, a picture or a sprite source, and a
 * listener run when the entry is chosen.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.model.mob.ISpriter;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.Picture;

public class MenuItem {

	protected ISpriter spriter;
	protected ISprite sprite;
	protected Picture picture;
	protected String text, description;

	public interface IListener {
		public void onChoose(MenuItem item);
	}

	protected IListener listener;

	public MenuItem(String text, IListener listener) {
		this.text = text;
		this.listener = listener;
	}

	public MenuItem(Picture picture, String text, IListener listener) {
		this.picture = picture;
		this.text = text;
		this.listener = listener;
	}

	public MenuItem(ISpriter spr, String text, String description, IListener l) {
		spriter = spr;
		this.text = text;
		this.description = description;
		listener = l;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The sprite is built from the spriter on first use and cached, so a later setSpriter does not
	 * replace a sprite already built; with no spriter this returns null.
	 */
	public ISprite getSprite(ISpriteFactory factory) {
		if (sprite == null && spriter != null)
			sprite = spriter.createSprite(factory);
		return sprite;
	}

	public void setSpriter(ISpriter spriter) {
		this.spriter = spriter;
	}

	public ISpriter getSpriter() {
		return spriter;
	}

	public Picture getPicture() {
		return picture;
	}

	/**
	 * Runs the listener if one is set and returns true in every case.
	 */
	public boolean choose() {
		if (listener != null)
			listener.onChoose(this);
		return true;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
