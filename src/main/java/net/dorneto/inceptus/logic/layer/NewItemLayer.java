/*
 * Announces a picked-up item in the new-thing dialogue, with a fixed portrait config from the
 * dialogue assets, the item's description as text and the item's pick-up music. It keeps the item
 * and player mob for later reads through its getters.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.json.JSON;

public class NewItemLayer extends NewThingLayer {
	private PlayerMob playerMob;
	private GameItem item;
	
	public NewItemLayer(GameEngine engine, GameItem item, PlayerMob playerMob) {
		super(engine, portraitConfig(), "New Item", itemName(engine, item),
				item.getDescription());
		this.playerMob = playerMob;
		this.item = item;
	}
	
	public GameItem getItem() { return item; }
	
	protected
	static JSON portraitConfig() {
		return Assets.getInstance().getLoader(JSONLoader.class)
				.get("/dialogue/lenna.json:/itemget");
	}
	
	public PlayerMob getPlayerMob() {
		return playerMob;
	}
	
	/**
	 * A tunic potion's own name is shown only once its description is known to the player, as
	 * potion name then item name; otherwise the modified name is used.
	 */
	private static String itemName(GameEngine engine, GameItem item) {
		PlayerData data = engine.getWorld().getPlayerData();
		if (item.getModifier() != null &&
				item.getModifier() instanceof TunicPotion.Modifier) {
			TunicPotion potion = ((TunicPotion.Modifier)item.getModifier()).getTunicPotion();
			if (!data.getKnownDescriptions().contains(potion.getDescription()))
				return item.getModifiedName();
			else
				return potion.getName()+" "+item.getName();
		} else {
			return item.getModifiedName();
		}
	}
	
	@Override
	public String getMusic() {
		return item.getPickUpMusic();
	}
}
