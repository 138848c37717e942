package net.dorneto.inceptus.logic.layer;

import libloader.ShippedGame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import assets.Assets;
import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Pair;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.DropPool;
import net.dorneto.inceptus.item.DropPoolRegistry;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemDefinition.ArgumentKind;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.scripting.ScriptContext;
import net.dorneto.inceptus.util.Key;
import net.dorneto.json.JSON;

/** The key items page of the pause menu in a story game on the shipped data, headless. */
public class KeyItemPageTest {

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	@Test
	public void bookDroppedByABrokenBlockOpensTheCatalogue() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("books"));
		IWorld world = layer.getWorld();

		// Drawn from the pool a broken bush drops from, as BlockLogic draws it.
		DropPoolRegistry pools = Assets.getInstance().getRegistry(DropPoolRegistry.class);
		Random random = new Random(1);
		GameItem book = null;
		for (int n = 0; book == null || !book.id().equals("LIBRARY_BOOK"); n++) {
			assertTrue("no book in the drop pool", n < 200);
			book = pools.chooseOne(new ScriptContext(world), random, "breakable");
		}

		// Walked over, as a dropped item is picked up.
		final Scene scene = ShippedGame.playerScene(world);
		PickupMob pickup = new PickupMob(scene.makeMobId("book"), book);
		pickup.setPosition(scene.getPlayerMob().getPosition());
		scene.addMob(pickup);
		ShippedGame.tickUntil(engine, "the pick-up", () -> scene.getMob(pickup.id) == null);

		InventoryLayer inventory = new InventoryLayer(engine);
		InventoryLayer.KeyItemButton slot = null;
		for (TabbedLayer.IWidget w : inventory.new KeyItemPage(InventoryLayer.pageRect).widgets)
			if (((InventoryLayer.KeyItemButton) w).itemId.equals(book.id()))
				slot = (InventoryLayer.KeyItemButton) w;
		assertNotNull(slot);
		assertTrue(slot.isOwned());
		assertTrue(slot.activate(0));
		assertTrue(engine.getTopLayer() instanceof LibraryCatalogLayer);
	}

	@Test
	public void firstConfirmOnThePageUsesTheFirstOwnedItem() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("bicycle"));
		layer.getWorld().getPlayerData().getInventory().give(ItemRegistry.generate("BICYCLE"));

		// The pause key opens the inventory on its Items page; the next tab is the key items.
		layer.onKeyDown(Key.PAUSE1, 0);
		InventoryLayer inventory = (InventoryLayer) engine.getTopLayer();
		engine.tick();
		inventory.onKeyDown(Key.TAB_RIGHT, 0);
		engine.tick();
		inventory.onKeyDown(Key.CONFIRM1, 0);
		assertTrue(engine.getTopLayer() instanceof MapLayer);
	}

	/**
	 * The page begins left of the 320 px screen (InventoryLayer.pageRect); its slots do not. Each
	 * item of the key and artifact categories that play hands out (the tower plan's lists, the
	 * drop pools, the tokens cheat) has a slot, as has each piece of equipment whose argument
	 * only the chooser that a confirm on its slot opens sets (tile, monster or pick-up).
	 */
	@Test
	public void everyKeyItemPlayHandsOutHasASlotOnTheScreen() throws Exception {
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("slots"), "Testland", "giveAllTokens");
		InventoryLayer inventory = new InventoryLayer(engine);
		Set<String> slots = new HashSet<String>();
		for (TabbedLayer.IWidget w : inventory.new KeyItemPage(InventoryLayer.pageRect).widgets) {
			int left = InventoryLayer.pageRect.x + w.rect().x;
			assertTrue(left >= 0 && left + w.rect().w <= InventoryLayer.tabsRect.w);
			slots.add(((InventoryLayer.KeyItemButton) w).itemId);
		}

		Inventory bags = layer.getWorld().getPlayerData().getInventory();
		List<GameItem> given = new ArrayList<GameItem>(bags.getDenseView("key"));
		given.addAll(bags.getDenseView("artifact"));
		JSON plan = Assets.getInstance().getLoader(JSONLoader.class)
				.get("/generation/towerplanning.json").get("values");
		for (String list : new String[] { "prizes", "keys", "bonusItems", "hiddenItems" })
			for (String id : plan.get(list).iterateArray(JSON.cString))
				given.add(ItemRegistry.generate(id));
		for (DropPool pool : Assets.getInstance().getRegistry(DropPoolRegistry.class).assets())
			for (Pair<Double, DropPool.Drop> drop : pool.getDrops().getOptions())
				given.add(ItemRegistry.generate(drop.second.getItem()));
		for (GameItem item : given) {
			ArgumentKind kind = item.getArgumentKind();
			if (item.getCategory().equals("key") || item.getCategory().equals("artifact")
					|| kind == ArgumentKind.TILE || kind == ArgumentKind.MONSTER
					|| kind == ArgumentKind.PICKUP)
				assertTrue(item.id() + " has no slot", slots.contains(item.id()));
		}
	}
}
