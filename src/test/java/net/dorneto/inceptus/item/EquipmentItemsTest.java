package net.dorneto.inceptus.item;

import libloader.ShippedGame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;


import org.junit.BeforeClass;
import org.junit.Test;

import assets.Assets;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.json.JSON;

/**
 * The bindable equipment of the shipped item data, as the equipment page binds it and a use
 * starts its actions.
 */
public class EquipmentItemsTest {

	@BeforeClass
	public static void start() throws Exception {
		ShippedGame.startAssets();
	}

	@Test
	public void everyEquipmentActionIsConfigured() {
		// PlayerMobLogic.activateTool builds an Action from the item config key; Action reads the
		// id's entry of /actions/actions.json, which throws when it is missing.
		ItemRegistry reg = Assets.getInstance().getRegistry(ItemRegistry.class);
		assertFalse(reg.getByCategory("equipment").isEmpty());
		for (ItemDefinition def : reg.getByCategory("equipment")) {
			GameItem item = ItemRegistry.generate(def.id());
			assertNotNull(def.id(), item.getScript());
			for (String key : new String[] { "primaryAction", "secondaryAction",
					"tertiaryAction", "createAction", "deleteAction" }) {
				JSON config = item.getConfig().opt(key);
				if (config != null)
					assertNotNull(def.id() + " " + key,
							new Action(config.getString("id"), config).config());
			}
		}
	}
}
