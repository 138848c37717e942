/*
 * Builds the inventory screen as a tabbed layer with five pages: equipment, key items, telephone,
 * quests and options. Equipment slots move items into the player's X/Y/B, sword and shield
 * bindings or the current tunic, running onUnequip on the item being replaced first. Binding an
 * item to X, Y or B is a two-step mode on EquipmentPage: startBinding begins it, and a confirm or
 * cancel key ends it. Pages whose contents follow player data rebuild their widgets either in
 * refresh or on every tick. The layer's tick recolours the tabs and pages from the player colour
 * before the base layer ticks, and the pause and map keys close the layer.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;
import assets.Strings;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Predicate;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.layer.LayerView;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.MapDrawer;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemBag;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.logic.layer.menu.Menu;
import net.dorneto.inceptus.logic.layer.menu.MenuItem;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.logic.layer.menu.MonsterSelectMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.MultiplayerMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.OptionsMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.PickupSelectMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.TelephoneDialerLayer;
import net.dorneto.inceptus.logic.layer.menu.TileSelectMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.YesNoMenuLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.Journal;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.PhoneContact;
import net.dorneto.inceptus.player.PhoneHelper;
import net.dorneto.inceptus.scripting.ScriptContext;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.Util;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.Spriter;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class InventoryLayer extends TabbedLayer {
	protected LocalPlayer player;
	
	/**
	 * Background colour index that updateColors computes for the tab strip: the player colour
	 * lightened, or the plain player colour while the tab strip is the active page.
	 */
	private int tabsPageBg;
	
	/**
	 * Text button that runs a fixed callback; with a null callback activate returns false and does
	 * nothing.
	 */
	public class MyTextButton extends TextButton {
		private Runnable callback;
		public MyTextButton(Rect2I rect, String text, Runnable callback) {
			super(rect, text);
			textOffset = new Vec2I(0, 2);
			this.callback = callback;
		}
		@Override
		public boolean activate(int playerIndex) {
			if (callback != null) {
				callback.run();
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Base for the equipment slots: it draws the subclass background, a selection frame, and the
	 * current item's sprite centred in the slot. While its page is binding and this button is
	 * selected, the item sprite is skipped, because the page draws the item moving toward its
	 * binding target instead.
	 */
	public abstract class EquipPageButton extends Widget {
		private Picture backgroundSel;
		
		protected EquipmentPage page;
		
		public EquipPageButton(EquipmentPage page, Rect2I rect) {
			super(rect);
			this.backgroundSel = new Pictures.Image(
					"/menus/inventory/itemslot_selected.png");
			this.page = page;
			setSelectable(true);
		}

		public abstract String getName();
		public abstract GameItem getCurrentItem();
		
		@Override
		protected void drawImpl() {
			super.drawImpl();
			drawBackground();
			
			if (isSelected()) {
				palette.drawPicture(graphics, backgroundSel, 0, 0, null);
			}
			
			if (isSelected() && page.isBinding()) {
				return;
			}
			
			GameItem item = getCurrentItem();
			if (item != null) {
				ISprite sprite = item.createSprite(spriteFactory);
				// The transform is restored in finally so the translation to the slot centre
				// cannot leak into later drawing, even if the sprite draw throws.
				AffineTransform origTx = graphics.getTransform();
				try {
					graphics.translate(rect.w/2, rect.h/2);
					sprite.draw();
				} finally {
					graphics.setTransform(origTx);
				}
			}
		}
		
		/**
		 * Clears every X/Y/B binding that holds this exact item, running onUnequip for each, and
		 * remembers the index of the last one cleared so the binding cursor starts on the key the
		 * item came from. For example, an item bound to Y gives nBind 1. When the item was not
		 * bound, nBind stays -1 and startBinding picks the first free key instead.
		 */
		public void bindXYB(GameItem item) {
			int nBind = -1;
			int k = 0;
			for (Key b: InventoryLayer.XYB) {
				if (getInventory().getBinding(b) == item) {
					onUnequip(item);
					getInventory().setBinding(b, null);
					nBind = k;			}
				k++;
			}
			page.startBinding(item, nBind);
		}
	}

	/**
	 * Slot for one item bindable to X, Y or B; it overlays a badge for each action key currently
	 * bound to the item and starts binding mode when activated.
	 */
	public class EquipButton extends EquipPageButton {
		private GameItem item;
		private Picture backgroundX, backgroundY, backgroundB;
		
		public EquipButton(EquipmentPage page, Rect2I rect, GameItem item) {
			super(page, rect);
			this.backgroundX = new Pictures.Image(
					"/menus/inventory/itemslot_x.png");
			this.backgroundY = new Pictures.Image(
					"/menus/inventory/itemslot_y.png");
			this.backgroundB = new Pictures.Image(
					"/menus/inventory/itemslot_b.png");
			this.item = item;
		}
		
		@Override
		public String getName() {
			return getDisplayName(item);
		}
		
		@Override
		public GameItem getCurrentItem() {
			return item;
		}
		
		@Override
		protected void drawBackground() {
			// Bindings are compared by reference, so only this exact GameItem instance lights a
			// badge, and an item bound to several keys shows several badges.
			if (getInventory().getBinding(Key.ACTION_X) == item) {
				palette.drawPicture(graphics, backgroundX, 0, 0, null);
			}
			if (getInventory().getBinding(Key.ACTION_Y) == item) {
				palette.drawPicture(graphics, backgroundY, 0, 0, null);
			}
			if (getInventory().getBinding(Key.ACTION_B) == item) {
				palette.drawPicture(graphics, backgroundB, 0, 0, null);
			}
		}

		@Override
		public boolean activate(int playerIndex) {
			bindXYB(item);
			return true;
		}
	}
	
	/**
	 * Slot standing for a whole category (potion, sword, shield or tunic) whose choices are the
	 * given items; activating it opens a menu of them, and the choice is written back through
	 * setSlot.
	 */
	public class EquipListButton extends EquipPageButton {
		private String type;
		private String name;
		private List<GameItem> items;
		private GameItem currentItem;
		
		public EquipListButton(EquipmentPage page, Rect2I rect,
				List<GameItem> availableItems, String type) {
			super(page, rect);
			this.type = type;
			this.name = Strings.get("ui/inventory:equipmentPage/" + type);
			this.items = availableItems;
			// The current item is resolved once here and afterwards changes only through clearSlot
			// and setSlot, so bindings changed elsewhere appear only after the page rebuilds its
			// buttons.
			this.currentItem = findCurrentItem();
		}
		
		@Override
		public String getName() {
			GameItem item = getCurrentItem();
			if (item != null) {
				return getDisplayName(item);
			}
			else {
				return name;
			}
		}
		
		@Override
		public GameItem getCurrentItem() {
			return currentItem;
		}
		
		/**
		 * For potions, the first X/Y/B binding whose item has category potion is used, else the
		 * first available potion. Sword and shield read their own bindings. The tunic slot wraps
		 * the current TunicPotion or falls back to a freshly generated DEFAULT_TUNIC. Any other
		 * type yields null.
		 */
		public GameItem findCurrentItem() {
			if ("potion".equals(type)) {
				for (Key b: InventoryLayer.XYB) {
					GameItem item = getInventory().getBinding(b);
					if (item != null && "potion".equals(item.getCategory())) {
						return item;
					}
				}
				// The list must be non-empty here; refresh creates the potion button only when the
				// potion bag is not empty.
				return items.get(0);
			}
			else if ("sword".equals(type)) {
				return getInventory().getBinding(Key.ACTION_SWORD);
			}
			else if ("shield".equals(type)) {
				return getInventory().getBinding(Key.ACTION_SHIELD);
			}
			else if ("tunic".equals(type)) {
				TunicPotion tp = getPlayerData().getCurrentTunic();
				if (tp == null) return ItemRegistry.generate("DEFAULT_TUNIC");
				return tp.asTunicItem();
			}
			else {
				return null;
			}
		}
		
		@Override
		public void tick() {
			super.tick();
		}
		
		/**
		 * For sword and shield, onUnequip runs on the bound item before the binding is cleared.
		 * For the tunic, the player's tunic is cleared and the slot shows DEFAULT_TUNIC, so the
		 * tunic slot is never shown as empty. Potions are not handled; the potion menu has no None
		 * entry.
		 */
		public void clearSlot() {
			if ("sword".equals(type)) {
				GameItem oldItem = getInventory().getBinding(Key.ACTION_SWORD);
				onUnequip(oldItem);
				getInventory().setBinding(Key.ACTION_SWORD, null);
				currentItem = null;
			}
			else if ("shield".equals(type)) {
				GameItem oldItem = getInventory().getBinding(Key.ACTION_SHIELD);
				onUnequip(oldItem);
				getInventory().setBinding(Key.ACTION_SHIELD, null);
				currentItem = null;
			}
			else if ("tunic".equals(type)) {
				getPlayerData().setCurrentTunic(null);
				currentItem = ItemRegistry.generate("DEFAULT_TUNIC");
			}
		}
		/**
		 * currentItem changes for every type, but player state is updated here only for sword,
		 * shield and tunic. A potion is bound afterwards through bindXYB in ItemMenuItem.choose.
		 */
		public void setSlot(GameItem item) {
			currentItem = item;
			if ("sword".equals(type)) {
				GameItem oldItem = getInventory().getBinding(Key.ACTION_SWORD);
				onUnequip(oldItem);
				getInventory().setBinding(Key.ACTION_SWORD, item);
			}
			else if ("shield".equals(type)) {
				GameItem oldItem = getInventory().getBinding(Key.ACTION_SHIELD);
				onUnequip(oldItem);
				getInventory().setBinding(Key.ACTION_SHIELD, item);
			}
			else if ("tunic".equals(type)) {
				TunicPotion tp = null;
				// An item without a TunicPotion modifier leaves tp null, so the player ends up
				// with no current tunic.
				if (item.getModifier() instanceof TunicPotion.Modifier) {
					tp = ((TunicPotion.Modifier)item.getModifier()).getTunicPotion();
				}
				getPlayerData().setCurrentTunic(tp);
				// Reset any active effects
				for (PlayerMob pm: getScene().getPlayerMobs()) {
					// The clearing runs for each player mob even when tp is null, so choosing a
					// plain tunic removes persistent effects without adding any.
					pm.getEffects().clearPersistentEffects();
					if (tp != null) {
						ActiveEffect effect = new ActiveEffect(
								tp.getEffect(), false,
								tp.getDescription().color.pindx);
						pm.getEffects().add(effect);
						effect.apply(engine.getWorld(), getScene(), pm);
						
						// The first time a tunic description is met, it is recorded as known and a
						// text box naming the tunic is pushed, followed by the effect description
						// if there is one. The description is recorded on the first mob, so later
						// mobs in the loop do not push the box again. getModifiedName uses the
						// same known set to decide the prefix.
						if (!getPlayerData().getKnownDescriptions().
								contains(tp.getDescription())) {
							getPlayerData().addKnownDescription(tp.getDescription());
							
							TextBoxLayer layer = new TextBoxLayer(engine,
									"It was " +
									Util.indefiniteSingularArticle(tp.getName()) +
									" " + tp.getName() + " Tunic!");
							if (tp.getEffect().description() != null) {
								layer.followedBy(new TextBoxLayer(engine,
										tp.getEffect().description()));
							}
							engine.pushLayer(layer);
						}
					}
				}
			}
		}
		
		/**
		 * Menu entry that equips its item through setSlot and, for potions, also enters X/Y/B
		 * binding mode.
		 */
		private class ItemMenuItem extends MenuItem {
			private GameItem item;
			public ItemMenuItem(GameItem item) {
				super(item.getSprite(), getDisplayName(item), null, null);
				this.item = item;
			}
			@Override
			public boolean choose() {
				setSlot(item);
				if ("potion".equals(type)) {
					bindXYB(item);
				}
				return true;
			}
		}
		
		/**
		 * Builds the choice menu: a leading entry (DEFAULT_TUNIC for tunics, None for sword and
		 * shield, nothing for potions), then each available item. nItem counts entries including
		 * the leading one, so with a sword list [A, B] and current item B, B is preselected at
		 * index 2.
		 */
		@Override
		public boolean activate(int playerIndex) {
			Menu menu = new Menu();
			int nItem = 0;
			int nChosen = 0;
			if (!"potion".equals(type)) {
				if ("tunic".equals(type)) {
					menu.add(new ItemMenuItem(ItemRegistry.generate("DEFAULT_TUNIC")));
				}
				else {
					menu.add(new MenuItem("None", new MenuItem.IListener() {
						@Override
						public void onChoose(MenuItem item) {
							clearSlot();
						}
					}));
				}
				nItem++;
			}
			for (GameItem item: items) {
				menu.add(new ItemMenuItem(item));
				if (currentItem == item) nChosen = nItem;
				if ("tunic".equals(type) && currentItem.getModifier() instanceof TunicPotion.Modifier) {
					// Tunics are matched by their potion rather than by identity
					TunicPotion.Modifier curMod = (TunicPotion.Modifier)currentItem.getModifier();
					TunicPotion.Modifier itemMod = (TunicPotion.Modifier)item.getModifier();
					if (curMod == null && itemMod == null ||
						Objects.equals(
							curMod.getTunicPotion(),
							itemMod.getTunicPotion())) {
						
						nChosen = nItem;
					}
				}
				nItem++;
			}
			// Both the menu default and the layer selection use nChosen; when no entry matches,
			// index 0 is used.
			menu.setDefaultIndex(nChosen);
			
			MenuLayer mainMenu = new MenuLayer(engine, menu, 
					new Pindxed(579, 0, 0, 0));
			mainMenu.setNinePatch("default");
			mainMenu.setMaxMenuWidth(18);
			mainMenu.setSpacing(1.5);
			mainMenu.setPosition(MenuLayer.Position.CENTER);
			mainMenu.setSelection(nChosen);
			engine.pushLayer(mainMenu);
			
			return true;
		}
	}
	
	/**
	 * Non-selectable readout for one ammo type: its sprite at (10, 10) and the count held in the
	 * owning item's argument, drawn after a fixed prefix character. A negative count is shown as a
	 * fixed two-character string instead of digits.
	 */
	public class AmmoWidget extends Widget {
		private GameItem item;
		private ItemDefinition ammo;
		
		public AmmoWidget(Rect2I rect, GameItem item, ItemDefinition ammo) {
			super(rect);
			setSelectable(false);
			this.item = item;
			this.ammo = ammo;
		}
		
		@Override
		protected void drawImpl() {
			super.drawImpl();
			
			ISprite sprite = ammo.getSprite().createSprite(spriteFactory);
			AffineTransform origTx = graphics.getTransform();
			try {
				graphics.translate(10, 10);
				sprite.draw();
			} finally {
				graphics.setTransform(origTx);
			}

			int count = item.getArgument();
			String countStr = Integer.toString(count);
			if (count < 0) countStr = "\u0080\u0081";
			palette.drawString(graphics, font, "\u008d" + countStr, 18, 5);
		}
	}
	
	/**
	 * Page holding the equipment slots and the binding mode. binding is the item being assigned,
	 * bindingKey the XYB index under the cursor, bindingPos the item's animated position on
	 * screen, and bindingFlashArrows turns on once the item has reached its target.
	 */
	public class EquipmentPage extends Page {
		/**
		 * Name of the inventory bag whose dense view supplies the grid items.
		 */
		private String bag = "equipment";
		private Spriter miniLenna;
		private GameItem binding;
		private int bindingKey;
		private Vec2D bindingPos;
		private boolean bindingFlashArrows;
		
		public EquipmentPage(Rect2I rect) {
			super(rect);
			setBackground(new Pictures.Image("/menus/equipment-bg.png"));
			this.miniLenna = new Spriter();
			this.miniLenna.setSheetName("menu/mini_lenna");
			refresh();
		}
		
		@Override
		public void setSelected(boolean sel) {
			super.setSelected(sel);
			if (sel) {
				refresh();
			}
		}
		
		public boolean isBinding() {
			return binding != null;
		}
		/**
		 * The animation starts from the selected widget's centre. When nBind is -1, the cursor
		 * goes to the first X/Y/B key with no binding, or stays at 0 if all three keys are taken.
		 */
		public void startBinding(GameItem item, int nBind) {
			binding = item;
			bindingKey = nBind != -1? nBind : 0;
			bindingPos = selectedWidget().rect().center();
			bindingFlashArrows = false;
			
			if (nBind == -1) {
				int k = 0;
				for (Key b: InventoryLayer.XYB) {
					if (getInventory().getBinding(b) == null) {
						bindingKey = k;
						break;
					}
					k++;
				}
			}
		}
		public void stopBinding() {
			binding = null;
			// bindingKey is -1 while no binding is in progress.
			bindingKey = -1;
			bindingPos = null;
			bindingFlashArrows = false;
		}
		
		/**
		 * Rebuilds every widget from the inventory and keeps the selection by position. Items
		 * bindable to X, Y or B get grid slots in bag order, potions take the next grid slot after
		 * them, swords and shields are collected for fixed list buttons, and tunics come from
		 * their own bag. Binding mode is cancelled first because the widgets it refers to are
		 * discarded.
		 */
		public void refresh() {
			stopBinding();
			
			// The index is read before clearWidgets. If the rebuilt page has fewer widgets,
			// normalizeSelectedWidget decides the selection instead.
			int selIndex = getSelectionIndex();
			clearWidgets();
			
			List<GameItem> swords = new ArrayList<GameItem>();
			List<GameItem> shields = new ArrayList<GameItem>();
			
			int nItem = 0;
			for (GameItem item: items()) {
				// An item that lists X, Y or B among its slots goes to the grid even if it also
				// lists sword or shield.
				List<Key> keys = item.getBindSlots();
				if (keys.contains(Key.ACTION_X) ||
					keys.contains(Key.ACTION_Y) ||
					keys.contains(Key.ACTION_B)) {
				
					addEquipButton(item, nItem);
					nItem++;
				}
				else if (keys.contains(Key.ACTION_SWORD)) {
					swords.add(item);
				}
				else if (keys.contains(Key.ACTION_SHIELD)) {
					shields.add(item);
				}
			}
			ItemBag potions = getInventory().getBag("potion");
			if (!potions.isEmpty()) {
				addPotionButton(potions.getSortedView(), nItem);
			}
			if (!swords.isEmpty()) {
				addSwordButton(swords);
			}
			if (!shields.isEmpty()) {
				addShieldButton(shields);
			}
			ItemBag tunics = getInventory().getBag("tunic");
			if (!tunics.isEmpty()) {
				addTunicButton(tunics.getSortedView());
			}
			
			if (selIndex != -1 && selIndex < widgets.size()) {
				setSelection(widgets.get(selIndex));
			}
			normalizeSelectedWidget();
			
			// nAmmoWidget advances once per ammo definition whether or not anything was drawn, so
			// each ammo type keeps a fixed row. If several required items are owned, each gets its
			// own widget on that same row.
			int nAmmoWidget = 0;
			for (ItemDefinition ammo:
					Assets.getInstance().getRegistry(ItemRegistry.class).
						getByCategory("ammo")) {
				
				for (String item: ammo.getRequiredItem()) {
					GameItem requiredItem = getInventory().getAny(item);
					if (requiredItem == null) continue;
					
					addAmmoWidget(requiredItem, ammo, nAmmoWidget);
				}
				
				nAmmoWidget++;
			}
		}
		
		protected void addAmmoWidget(GameItem item, ItemDefinition ammo, int n) {
			// Rows are 24 pixels apart: n=0 gives y 13, and n=1 gives 16 + 24 - 3 = 37.
			Rect2I rect = new Rect2I(302, 16 + 16*n*3/2 - 3, 82, 20);
			addWidget(new AmmoWidget(rect, item, ammo));
		}
		
		/**
		 * Lays the slots out four per row on a 22-pixel pitch, each 20 pixels square. For example,
		 * n=5 is column 1, row 1, at (65, 40). The stride uses dy on both axes.
		 */
		protected Rect2I computeButtonRect(int n) {
			int x0 = 43, y0 = 18, dx = 20, dy = 22;
			int nx = n % 4, ny = n / 4;
			return new Rect2I(x0 + nx*dy, y0 + ny*dy, dx, dx);
		}
		
		protected void addEquipButton(GameItem item, int n) {
			addWidget(new EquipButton(this, computeButtonRect(n), item));
		}
		
		protected void addEquipListButton(List<GameItem> items, Rect2I buttonRect, String type) {
			addWidget(new EquipListButton(this, buttonRect, items, type));
		}
		
		protected void addPotionButton(List<GameItem> items, int n) {
			addEquipListButton(items, computeButtonRect(n), "potion");
		}
		
		protected void addSwordButton(List<GameItem> items) {
			addEquipListButton(items,
					new Rect2I(254, 20, 20, 20), "sword");
		}
		
		protected void addShieldButton(List<GameItem> items) {
			addEquipListButton(items, new Rect2I(254, 50, 20, 20), "shield");
		}
		
		protected void addTunicButton(List<GameItem> items) {
			addEquipListButton(items, new Rect2I(254, 80, 20, 20), "tunic");
		}
		
		protected ItemBag bag() {
			return getInventory().getBag(bag);
		}
		
		protected List<GameItem> items() {
			return bag().getDenseView();
		}
		
		/**
		 * Centres by character count, which assumes fixed-width glyphs: five characters of width w
		 * start 5*w/2 pixels left of x, with integer division.
		 */
		private void drawTinyCentered(String text, int x, int y) {
			BitmapFont tinyFont = Assets.getInstance().getRegistry(BitmapFontRegistry.class).get("tiny");
			int w = tinyFont.getCharW();
			int tx = x - text.length()*w/2;
			palette.drawString(graphics, tinyFont, text,
					tx, y,
					textColor());
		}
		
		@Override
		protected void drawImpl() {
			super.drawImpl();
			
			// The mini sprite is recoloured with the player mob's colours every frame, then drawn
			// at the page centre, 8 pixels up.
			miniLenna.setColors(getScene().getPlayerMob().getColor());
			ISprite sprite = miniLenna.createSprite(spriteFactory);
			AffineTransform origTx = graphics.getTransform();
			try {
				graphics.translate(rect.w/2, rect.h/2 - 8);
				sprite.draw();
			} finally {
				graphics.setTransform(origTx);
			}
			drawTinyCentered("Items", 85, 11);
			drawTinyCentered("Sword", 263, 13);
			drawTinyCentered("Shield", 264, 43);
			drawTinyCentered("Tunic", 263, 73);
			
			if (selectedWidget() instanceof EquipPageButton) {
				EquipPageButton b = (EquipPageButton)selectedWidget();
				// The selected slot's name goes through GameDialog.substituteText before it is
				// drawn centred at y 120.
				String text = GameDialog.substituteText(getEngine(), b.getName());
				palette.drawString(graphics, font,
						text, rect.w/2, 120,
						Pindxed.BLACK_TEXT, true);
			}
			
			if (isBinding()) {
				sprite = binding.createSprite(spriteFactory);
				origTx = graphics.getTransform();
				try {
					graphics.translate(bindingPos.x, bindingPos.y);
					sprite.draw();
				} finally {
					graphics.setTransform(origTx);
				}
				// The arrows blink on a 32-tick cycle, visible for ticks 0 to 15 and hidden for 16
				// to 31, and only after the item has settled on its target.
				if ((viewDrawer.getTickNum() >> 4) % 2 == 0 && bindingFlashArrows) {
					palette.drawString(graphics, font,
							"<", (int)bindingPos.x - 16, (int)bindingPos.y - 4,
							Pindxed.BLACK_TEXT, true);
					palette.drawString(graphics, font,
							">", (int)bindingPos.x + 16, (int)bindingPos.y - 4,
							Pindxed.BLACK_TEXT, true);
				}
			}
		}

		@Override
		public void tick() {
			super.tick();
			
			if (isBinding()) {
				// The target sits above the chosen key: index 0 is (266, 132), 1 is (298, 132) and
				// 2 is (330, 132). Each tick the item moves a quarter of the remaining distance,
				// and it snaps to the target once within 16 pixels.
				Vec2D targetPos = new Vec2I(320, 192).add(-54 + bindingKey*32, -60).toVec2D();
				if (bindingPos.distanceTo(targetPos) > 16) {
					bindingPos = bindingPos.add(
							targetPos.subtract(bindingPos).multiply(0.25));
					bindingFlashArrows = false;
				}
				else {
					bindingPos = targetPos;
					bindingFlashArrows = true;
				}
			}
		}

		@Override
		public boolean onKeyDown(Key key, int playerIndex) {
			// While binding, the page handles cancel, left, right and confirm itself. Left and
			// right wrap across the three keys, and confirm stores the item under the cursor's
			// key. Any other key returns false without reaching the base page, so normal
			// navigation is blocked during binding.
			if (isBinding()) {
				if (key.isCancel()) {
					stopBinding();
					return true;
				}
				if (key.isLeft()) { 
					if (bindingKey == 0) {
						bindingKey = XYB.length-1;
					}
					else {
						bindingKey--;
					}
					return true;
				}
				if (key.isRight()) {
					if (bindingKey == XYB.length-1) {
						bindingKey = 0;
					}
					else {
						bindingKey++;
					}
					return true;
				}
				if (key.isConfirm()) {
					getInventory().setBinding(XYB[bindingKey], binding);
					stopBinding();
					sfxConfirm();
					return true;
				}
				return false;
			}
			return super.onKeyDown(key, playerIndex);
		}
	}
	
	/**
	 * Key-item slot named by an item id; it is visible and selectable only while owned. Ownership
	 * of collectibles comes from the player's display count, and of other items from the inventory
	 * holding any item with the id.
	 */
	public class KeyItemButton extends Widget {
		protected String itemId;
		private Picture itemSel;
		private ISprite sprite;
		
		public KeyItemButton(Rect2I rect, String itemId) {
			super(rect);
			this.itemId = itemId;
			// Items that take an argument get the wide selection frame unless they are artifacts;
			// all others get the narrow frame.
			GameItem example = example();
			if (example.getArgumentKind() != ItemDefinition.ArgumentKind.NONE &&
				!"artifact".equals(example.getCategory())) {
				itemSel = new Pictures.Image("/sprites/itemsel.png");
			}
			else {
				itemSel = new Pictures.Image("/sprites/itemsel-narrow.png");
			}
		}
		
		public GameItem example() {
			// A new item is generated on every call, so callers get a fresh instance and never the
			// owned one.
			return ItemRegistry.generate(itemId);
		}
		
		public GameItem getActual() {
			return getInventory().getAny(itemId);
		}
		
		public boolean isOwned() {
			if (isCollectible()) {
				return getPlayerData().getCollectibleDisplayCount(
						example()) != 0;
			}
			
			return getActual() != null;
		}
		
		public boolean isCollectible() {
			GameItem example = example();
			return example.getArgumentKind() ==
					ItemDefinition.ArgumentKind.COLLECTIBLE;
		}
		
		public boolean isVisible() {
			return isOwned();
		}
		
		@Override
		public void tick() {
			// Selectability is refreshed before the base tick, so an item picked up while the page
			// is open becomes reachable on the next tick.
			setSelectable(isVisible());

			super.tick();
		}
		
		@Override
		protected void drawImpl() {
			super.drawImpl();
			
			if (!isVisible()) return;
			
			if (isSelected()) {
				palette.drawPicture(graphics, itemSel, 0, 0);
			}
			
			// Collectibles are drawn from a generated example rather than an owned item, because
			// their ownership comes from the display count and not the inventory.
			if (isCollectible()) {
				GameItem example = example();
				itemDrawer.drawEquip(
						viewDrawer, graphics, spriteFactory,
						example, palette, tileDrawer);
			}
			else {
				GameItem item = getInventory().getAny(itemId);
				if (item != null) {
					itemDrawer.drawItem(
							graphics, spriteFactory,
							item, 8, 8);
				}
			}
		}
		
		/**
		 * Three ids have fixed actions: the library book opens the catalogue, the bicycle closes
		 * the inventory and opens the map, and the telephone switches to the telephone tab. Other
		 * owned items are used at once when they are bindable and usable on the menu, or when they
		 * are not bindable and not instant-use. Otherwise a bindable item is bound to Y and may be
		 * followed by a menu for its argument.
		 */
		@Override
		public boolean activate(int playerIndex) {
			if (itemId.equals("LIBRARY_BOOK")) {
				engine.pushLayer(new LibraryCatalogLayer(engine));
				return true;
			}
			if (itemId.equals("BICYCLE")) {
				sfxUnpause();
				close();
				engine.pushLayer(new MapLayer(engine));
				return true;
			}
			if (itemId.equals("TELEPHONE")) {
				selectTabFor(telephonePage, playerIndex);
				return true;
			}
			
			GameItem item = getActual();
			if (item == null) return false;
			
			if (getInventory().isBindable(item)) {
				if (item.isUseOnMenu()) {
					autouse(item, playerIndex);
				}
				else {
					getInventory().setBinding(Key.ACTION_Y, item);
					configureEquipment(item);
				}
				return true;
			}
			else if (!item.getScript().isInstantUse()) {
				autouse(item, playerIndex);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Pages start 32 pixels left of the layer origin, the same offset at which drawBackground
	 * places the full background image.
	 */
	public static final Rect2I pageRect = new Rect2I(-32, 32, 384, 141);
	public static final Rect2I tabsRect = new Rect2I(0, 0, 320, 32);

	/**
	 * The key-item layout comes from keyitemscreen.json: each entry's rect and id become one
	 * KeyItemButton, in the order of the array.
	 */
	public class KeyItemPage extends Page {
		public KeyItemPage(Rect2I rect) {
			super(rect);
			setBackground(new Pictures.Image("/menus/keyitems-bg.png"));
			scrollPad = new Vec2I(0, 0);

			JSON json = (JSON) Assets.getInstance().getLoader(JSONLoader.class).get(
					"/data/keyitemscreen.json");
			for (JSON itemJson: json.getArray("items")) {
				addWidget(new KeyItemButton(
						itemJson.get(JSONUtil.cRect2I, "rect"),
						itemJson.getString("id")));
			}
		}

		/**
		 * The buttons learn what is owned in their tick, which runs only while the page is shown,
		 * so they are brought up to date before the page picks its selection.
		 */
		@Override
		public void setSelected(boolean sel) {
			if (sel)
				tick();
			super.setSelected(sel);
		}
		
		@Override
		protected void drawImpl() {
			super.drawImpl();
			
			if (isSelected() && selectedWidget() != null &&
				selectedWidget() instanceof KeyItemButton) {

				KeyItemButton button = (KeyItemButton)selectedWidget();
				GameItem item = button.example();
				String name = getDisplayName(item);
				if (button.isCollectible() &&
					item.getConfig().has("collectionName")) {
					
					name = item.getConfig().getString("collectionName");
				}
				
				// A name wider than 240 pixels is cut to make room for the ellipsis. With 8-pixel
				// glyphs, 30 characters fit, so 27 are kept and followed by "...".
				final int maxLen = 240;
				if (name.length()*font.getCharW() > maxLen) {
					name = name.substring(0,
							maxLen/font.getCharW()-3) + "...";
				}
				
				// The name is centred horizontally and placed near the bottom edge, with its
				// vertical position adjusted by half the font height.
				int x = (rect.w - name.length()*font.getCharW())/2;
				int y = rect.h - 16
					- font.getCharH()/2
					+ 6;
				
				palette.drawString(graphics, font,
						name, x, y,
						backgroundTextColor());
			}
		}
	}
	
	/**
	 * Returns one of the player's pets, or null when there are none.
	 */
	protected Pet pet() {
		if (getPlayerData().getPets().size() == 0) return null;
		return CollectionUtil.getOne(getPlayerData().getPets());
	}
	
	/**
	 * Pushes the dialer, passing this layer, and only then pops the inventory.
	 */
	public class EnterNumberButton extends TextButton {
		public EnterNumberButton(Rect2I rect) {
			super(rect, "Enter Number");
			textOffset = new Vec2I(0, 8);
		}

		@Override
		public boolean activate(int playerIndex) {
			engine.pushLayer(new TelephoneDialerLayer(
					engine, InventoryLayer.this));
			engine.popLayer(InventoryLayer.this);
			return true;
		}
	}
	
	public class PhoneContactButton extends TextButton {
		protected PhoneContact contact;
		
		public PhoneContactButton(Rect2I rect) {
			super(rect, "");
		}

		/**
		 * A null contact blanks the label; otherwise the label shows the name and the full number.
		 */
		public void setContact(PhoneContact contact) {
			this.contact = contact;
			
			if (contact == null) {
				this.text = "";
				return;
			}
			
			this.text = contact.getName() + "  ("
					+ contact.getConfig().numberFullString() + ")";
			
			textOffset = new Vec2I(0, 8);
		}
		
		@Override
		protected void drawImpl() {
			super.drawImpl();
		}

		/**
		 * A blank button does nothing; otherwise the call goes through PhoneHelper with a fresh
		 * ScriptContext, and the inventory closes.
		 */
		@Override
		public boolean activate(int playerIndex) {
			if (contact == null) {
				return false;
			}
			
			PhoneHelper.performCall(context(), contact.getConfig());
			engine.popLayer(InventoryLayer.this);
			return true;
		}
	}

	/**
	 * Enter Number is always the first widget. Contact buttons are created below it and brought in
	 * line with the contact list on every tick.
	 */
	public class TelephonePage extends Page {
		protected List<PhoneContactButton> contactButtons;
		
		public TelephonePage(Rect2I rect) {
			super(rect);
			addWidget(new EnterNumberButton(firstItemRect()));
		}

		protected Rect2I firstItemRect() {
			return new Rect2I(64, 8, rect.w-128, 32);
		}

		/**
		 * Keeps only contacts that have a config and puts important ones first; swapping a and b
		 * in the comparator gives descending order.
		 */
		protected List<PhoneContact> contacts() {
			return CollectionUtil.sorted(CollectionUtil.filtered(
					getPlayerData().phoneContacts(),
					new Predicate<PhoneContact>() {
						@Override
						public boolean query(PhoneContact pc) {
							return pc.optConfig() != null;
						}
					}
				),
				new Comparator<PhoneContact>() {
					@Override
					public int compare(PhoneContact a, PhoneContact b) {
						return Boolean.compare(b.getConfig().important(),
								a.getConfig().important());
					}
				});
		}
		
		protected void resetContacts() {
			if (contactButtons == null) {
				contactButtons = new ArrayList<PhoneContactButton>();
			}
			
			List<PhoneContact> contacts = contacts();
			
			// add buttons to match contacts
			for (int n = contactButtons.size(); n < contacts.size(); n++) {
				// Button n sits (n+1)*40 pixels below the first row, which Enter Number occupies;
				// n=0 lands at y 48.
				PhoneContactButton b = createContactButton(
						firstItemRect().
							translate(0, (n+1)*5*16/2));
				contactButtons.add(b);
				addWidget(b);
			}
			
			// remove buttons to match contacts
			while (contactButtons.size() > contacts.size()) {
				removeWidget(
						contactButtons.remove(contacts.size()));
			}
			
			// populate buttons with contacts
			for (int n = 0; n < contacts.size(); n++) {
				contactButtons.get(n).setContact(contacts.get(n));
			}
		}
		
		@Override
		public void tick() {
			// Contacts are synchronised before the base tick, so the widget list is current when
			// the page handles this tick.
			resetContacts();
			super.tick();
		}
		
		protected PhoneContactButton createContactButton(Rect2I rect) {
			return new PhoneContactButton(rect);
		}
	}

	public class QuestButton extends TextButton {
		protected Journal.Quest quest;
		
		public QuestButton(Rect2I rect) {
			super(rect, "");
		}

		public Journal.Quest getQuest() {
			return quest;
		}
		
		/**
		 * The label and offset are rewritten only when either quest is null or the quest id
		 * changes; a quest with the same id keeps its previous title.
		 */
		public void setQuest(Journal.Quest quest) {
			if (quest == null || this.quest == null ||
				!this.quest.id().equals(quest.id())) {
				
				this.quest = quest;
				
				if (quest == null) {
					this.text = "";
					return;
				}
				
				this.text = quest.getTitle();
				
				textOffset = new Vec2I(0, 8);
			}
		}
		
		@Override
		protected void drawImpl() {
			super.drawImpl();
		}

		@Override
		public boolean activate(int playerIndex) {
			if (quest == null) {
				return false;
			}
			
			engine.pushLayer(new JournalQuestLayer(engine,
					getPlayerData().getJournal(), quest.id()));
			return true;
		}
	}

	/**
	 * Quest list on the right and a map on the left. currentMapQuest records which quest the
	 * current MapDrawer was built for.
	 */
	public class QuestPage extends Page {
		protected List<QuestButton> questButtons;
		protected Journal.Quest currentMapQuest;
		protected MapDrawer mapDrawer;
		
		public QuestPage(Rect2I rect) {
			super(rect);
		}

		protected Rect2I firstItemRect() {
			return new Rect2I(152, 8, 200, 32);
		}

		protected void resetQuests() {
			if (questButtons == null) {
				questButtons = new ArrayList<QuestButton>();
			}
			List<Journal.Quest> quests =
					getPlayerData().getJournal().getActiveQuests();
					
			// add buttons to match quests
			for (int n = questButtons.size(); n < quests.size(); n++) {
				QuestButton b = createQuestButton(
						firstItemRect().
							translate(0, n*5*16/2));
				questButtons.add(b);
				addWidget(b);
			}
			
			// remove buttons to match quests
			while (questButtons.size() > quests.size()) {
				QuestButton b = questButtons.remove(quests.size());
				removeWidget(b);
			}
			
			// populate buttons with quests
			for (int n = 0; n < quests.size(); n++) {
				questButtons.get(n).setQuest(quests.get(n));
			}
		}
		
		/**
		 * Drops all widgets and the button list so the next tick rebuilds them from the journal;
		 * mapDrawer and currentMapQuest keep their values.
		 */
		public void refresh() {
			setWidgets(new ArrayList<>());
			questButtons = null;
		}
		
		protected void updateCurrentQuest(Journal.Quest sel) {
			currentMapQuest = sel;
			// A new MapDrawer is built for each change of selected quest; a highlight is set only
			// when the quest names a scene.
			mapDrawer = new MapDrawer(
					viewDrawer, graphics, palette, new Rect2I(8, 8, 112, 128),
					view.getPlayerPindx());
			if (sel != null && sel.getSceneId() != null) {
				mapDrawer.setHighlightId(sel.getSceneId());
			}
		}
		
		@Override
		protected void drawImpl() {
			super.drawImpl();
			
			if (mapDrawer != null) {
				AffineTransform origTx = graphics.getTransform();
				try {
					// The map follows the page's vertical scroll but keeps a fixed x of 24.
					graphics.translate(24, scroll.y);
					mapDrawer.draw();
				} finally {
					graphics.setTransform(origTx);
				}
			}
		}
		
		@Override
		public void tick() {
			resetQuests();
			
			if (selectedWidget() != null &&
				selectedWidget() instanceof QuestButton) {

				QuestButton b = (QuestButton)selectedWidget();
				// The quests are compared by reference, so the map is rebuilt only when the
				// selected button holds a different quest object.
				if (currentMapQuest != b.getQuest()) {
					updateCurrentQuest(b.getQuest());
				}
			}
			
			super.tick();
		}
		
		protected QuestButton createQuestButton(Rect2I rect) {
			return new QuestButton(rect);
		}
	}
	
	/**
	 * Buttons are gathered as parallel text and callback lists, then laid out as MyTextButtons.
	 * Save appears only in story mode when the world can save and the game is not in expo mode;
	 * Multiplayer appears only in story mode.
	 */
	public class OptionsPage extends Page {
		private List<String> buttonText;
		private List<Runnable> buttonCallbacks;
		
		public OptionsPage(Rect2I rect) {
			super(rect);
			buttonText = new ArrayList<String>();
			buttonCallbacks = new ArrayList<Runnable>();
			refresh();
		}
		
		public void refresh() {
			clearWidgets();
			buttonText.clear();
			buttonCallbacks.clear();
			
			if (canSave() && !isExpo()) {
				addButton(Strings.get("ui/inventory:optionsPage/save"), new Runnable() {
					@Override
					public void run() { doSave(); }
				});
			}
			
			addButton(Strings.get("ui/inventory:optionsPage/options"), new Runnable() {
				@Override
				public void run() { doOptions(); }
			});
			
			if (engine.getConfig().isStoryMode()) {
				addButton(Strings.get("ui/inventory:optionsPage/multiplayer"), new Runnable() {
					@Override
					public void run() { doMultiplayer(); }
				});
			}
			
			addButton(Strings.get("ui/inventory:optionsPage/quit"), new Runnable() {
				@Override
				public void run() { doQuit(); }
			});
			
			layoutButtons();
			
			// widgets.get(0) always exists because the Options and Quit buttons are added
			// unconditionally.
			setSelection(widgets.get(0));
		}
		
		protected boolean isExpo() {
			return engine.getConfig().isExpo();
		}
		
		protected boolean canSave() {
			return engine.getConfig().isStoryMode() &&
					engine.getWorld().canSave();
		}
		
		protected void doSave() {
			engine.save(null);
		}
		protected void doOptions() {
			OptionsMenuLayer optionsMenu =
					new OptionsMenuLayer(engine);
			optionsMenu.setTitleMenu(false);
			engine.pushLayer(optionsMenu);
		}
		protected void doMultiplayer() {
			// While multiplayer is locked, the multiplayer quest is started if it has not been,
			// and its journal entry is shown instead of the menu.
			if (getPlayerData().isMultiplayerUnlocked()) {
				engine.pushLayer(new MultiplayerMenuLayer(engine));
			}
			else {
				Journal.Quest quest =
						getPlayerData().getJournal().getQuest("multiplayer");
				if (!quest.isStarted()) {
					quest.start();
				}
				engine.pushLayer(new JournalQuestLayer(engine,
						getPlayerData().getJournal(), "multiplayer"));
			}
		}
		/**
		 * Exits to the title screen only on a yes answer; no does nothing.
		 */
		protected void doQuit() {
			YesNoMenuLayer confirmation = new YesNoMenuLayer(
					engine, Strings.get("ui/inventory:optionsPage/confirmQuit"),
					new YesNoMenuLayer.IResultListener() {
						@Override
						public void setResult(boolean result) {
							if (result) {
								engine.exitToTitle();
							}
						}
					}
				);
			engine.pushLayer(confirmation);
		}
		
		protected void addButton(String text, Runnable callback) {
			buttonText.add(text);
			buttonCallbacks.add(callback);
		}
		
		/**
		 * Stacks buttons 24 pixels apart and centres the n*24-8 pixel block vertically. Each
		 * button is 8 pixels per character plus 16 wide. For example, four buttons on the
		 * 141-pixel page give a block of 88 and y0 26, and "Quit" is 48 pixels wide.
		 */
		protected void layoutButtons() {
			int n = buttonText.size();
			int y0 = (rect.h - (n*24 - 8))/2;
			for (int i = 0; i < n; i++) {
				int w = buttonText.get(i).length()*16/2 + 16;
				int x = (rect.w - w)/2;
				Rect2I r = new Rect2I(
					x, y0 +i*24,
					w, 20);
				addWidget(new MyTextButton(
						r, buttonText.get(i),
						buttonCallbacks.get(i)));
			}
		}
	}
	
	/**
	 * Tab strip that keeps the selected tab index and draws centred icons for the non-empty tabs
	 * only, with the active one highlighted.
	 */
	public class InventoryTabsPage extends TabsPage {
		private List<Tab> tabs;
		private int selection;
		private Spriter sprite;
		
		public InventoryTabsPage(List<Tab> tabs, Rect2I rect) {
			super(rect);
			this.tabs = tabs;
			this.selection = 0;
			sprite = new Spriter();
			sprite.setSheetName("menu/icons");
		}
		
		/**
		 * Wraps n into range: with five tabs, -1 becomes 4 and 5 becomes 0. When n already equals
		 * the selection, it returns early and skips setActivePage.
		 */
		protected void setTab(int n) {
			if (selection == n) return;
			
			while (n < 0 && tabs.size() > 0) n += tabs.size();
			selection = n % tabs.size();
			setActivePage(tabs.get(selection).page);
		}
		
		@Override
		protected void selectTabFor(IWidget widget) {
			int n=0;
			for (Tab t: tabs) {
				if (t.page == widget) {
					setTab(n);
					break;
				}
				n++;
			}
		}

		@Override
		protected void switchTab(int delta) {
			// Steps by delta at most tabs.size() times and stops at the first non-empty tab, so
			// empty tabs, such as the telephone tab without a telephone, are skipped.
			for (int j=0; j<tabs.size(); j++) {
				setTab(selection + delta);
				if (!tabs.get(selection).isEmpty()) break;
			}
		}
		
		protected void drawIcons() {
			List<Integer> tabsToDraw = new ArrayList<Integer>();
			int n=0;
			for (Tab t: tabs) {
				if (!t.isEmpty()) tabsToDraw.add(n);
				n++;
			}
			
			AffineTransform origTx = graphics.getTransform();
			try {
				final int w = 16;
				// Icons are 16 pixels apart, and the row is shifted left by half its span, so
				// three icons start at -16.
				graphics.translate(-w * (tabsToDraw.size()-1) / 2, 0);
				
				for (Integer k: tabsToDraw) {
					Tab tab = tabs.get(k);
					boolean active = activePage == tab.page;
					// Frames come in pairs per tab: 2k when inactive and 2k+1 when active. k is
					// the tab's index in the full list, so a tab keeps its icon even when earlier
					// tabs are hidden.
					sprite.setFixedFrame(k*2 + (active? 1 : 0));
					sprite.createSprite(spriteFactory).draw();
					graphics.translate(w, 0);
				}
			} finally {
				graphics.setTransform(origTx);
			}
		}
		
		@Override
		public void drawImpl() {
			super.drawImpl();
			
			AffineTransform origTx = graphics.getTransform();
			try {
				// Drawing is centred at x 160 of the 320-wide strip, with the tab-left and
				// tab-right key names 59 pixels either side of the title.
				graphics.translate(320/2, 0);
				
				drawIcons();
				
				palette.drawString(graphics, font, tabs.get(selection).title,
						0, 19, Pindxed.BLACK_TEXT, true);
				
				palette.drawString(graphics, tinyFont, Key.TAB_LEFT.getName(
						getPlayer().getControls()
						),
						-59, 22, Pindxed.filled(foregroundColor), true);
				palette.drawString(graphics, tinyFont, Key.TAB_RIGHT.getName(
						getPlayer().getControls()
						),
						59, 22, Pindxed.filled(foregroundColor), true);
			} finally {
				graphics.setTransform(origTx);
			}
		}
	}
	
	/**
	 * Tab that counts as empty unless the inventory contains the given item id.
	 */
	public class ItemTab extends Tab {
		private String itemId;
		public ItemTab(String title, IWidget page, String itemId) {
			super(title, page);
			this.itemId = itemId;
		}
		
		@Override
		public boolean isEmpty() {
			return !getInventory().contains(itemId);
		}
	}
	
	/**
	 * Tab that counts as empty while the journal has no active quests.
	 */
	public class QuestTab extends Tab {
		public QuestTab(String title, IWidget page) {
			super(title, page);
		}
		
		@Override
		public boolean isEmpty() {
			return getPlayerData().getJournal().getActiveQuests().isEmpty();
		}
	}
	
	private Picture background;
	private ImageLoader imageLoader;
	private EquipmentPage equipPage;
	private TelephonePage telephonePage;
	private QuestPage questPage;
	private OptionsPage optionsPage;
	
	/**
	 * The order fixes the binding indices: 0 is X, 1 is Y and 2 is B. bindingKey, startBinding and
	 * the binding target position all index into this array.
	 */
	public static final Key XYB[] = new Key[] {
		Key.ACTION_X, Key.ACTION_Y, Key.ACTION_B };
	
	private BitmapFont tinyFont;

	/**
	 * A new ScriptContext is created on every call.
	 */
	protected ScriptContext context() {
		return new ScriptContext(engine.getWorld());
	}
	
	/**
	 * Null while the engine has no world; otherwise the scene the player is currently in.
	 */
	public Scene getScene() {
		if (engine.getWorld() == null) return null;
		return engine.getWorld().getScene(getPlayerData().getCurrentScene());
	}
	
	/**
	 * Returns the first living mob in the current scene with this player index, or null.
	 */
	public PlayerMob getPlayerMob(int playerIndex) {
		Scene scene = getScene();
		if (scene == null) return null;
		for (PlayerMob m: scene.getPlayerMobs()) {
			if (m.isDead()) continue;
			if (m.getPlayerIndex() == playerIndex) {
				return m;
			}
		}
		return null;
	}
	
	@Override
	protected TabsPage createTabsPage(List<Tab> tabs, Rect2I rect) {
		return new InventoryTabsPage(tabs, rect);
	}
	
	/**
	 * Runs the item's unequip script once for each player mob in the scene; a null item is
	 * ignored.
	 */
	protected void onUnequip(GameItem item) {
		if (item == null) return;
		for (PlayerMob m: getScene().getPlayerMobs()) {
			item.getScript().onUnequip(item, engine.getWorld(), m, getPlayerData());
		}
	}
	
	/**
	 * The tab order fixes the indices used for icon frames and switching. The page fields are
	 * assigned inline so that shown and selectTabFor can reach them.
	 */
	protected void initTabs() {
		List<Tab> tabs = new ArrayList<Tab>();
		tabs.add(new Tab(Strings.get("ui/inventory:tabs/equipment"), equipPage =
				new EquipmentPage(pageRect)));
		tabs.add(new Tab(Strings.get("ui/inventory:tabs/key"),
				new KeyItemPage(pageRect)));
		tabs.add(new ItemTab(Strings.get("ui/inventory:tabs/telephone"), telephonePage =
				new TelephonePage(pageRect), "TELEPHONE"));
		tabs.add(new QuestTab(Strings.get("ui/inventory:tabs/quest"), questPage =
				new QuestPage(pageRect)));
		tabs.add(new Tab(Strings.get("ui/inventory:tabs/options"), optionsPage =
				new OptionsPage(pageRect)));
		setTabs(tabs, tabsRect);
	}
	
	/**
	 * initTabs runs last, because the pages it builds may use fields set above.
	 */
	public InventoryLayer(GameEngine engine) {
		super(engine);
		player = engine.getPlayer();
		background = new Pictures.Image("/menus/inventory-background.png");
		imageLoader = Assets.getInstance().getLoader(ImageLoader.class);
		tinyFont = Assets.getInstance().
				getRegistry(BitmapFontRegistry.class).
				get("tiny");
		initTabs();
	}
	
	/**
	 * Rebuilds the three pages whose contents come from refresh; the telephone and key-item pages
	 * update themselves on tick.
	 */
	public void shown() {
		equipPage.refresh();
		questPage.refresh();
		optionsPage.refresh();
	}
	
	/**
	 * The tab strip is lighter than the player colour unless it is active, in which case it uses
	 * the player colour with a darker foreground. Every page gets the same fixed background index
	 * and the player colour as its foreground.
	 */
	private void updateColors() {
		int fg = view.getPlayerPindx();
		tabsPageBg = Pindxed.lighten(fg);
		int tpFg = fg;
		if (activePage == tabsPage) {
			tabsPageBg = fg;
			tpFg = Pindxed.darken(fg);
		}
		tabsPage.setBackgroundColor(tabsPageBg);
		tabsPage.setForegroundColor(tpFg);
		
		for (Tab tab: tabs) {
			if (tab.page == null) continue;
			
			((Page) tab.page).setBackgroundColor(1365);
			((Page) tab.page).setForegroundColor(fg);
		}
	}
	
	@Override
	public void tick() {
		// Nothing runs until the layer has a view, because updateColors reads the player colour
		// from it.
		if (view == null) return;
		
		updateColors();
		super.tick();
	}
	
	@Override
	public void draw(LayerView<?> view) {
		super.draw(view);
		// The extra status display is drawn after the layer so it appears on top.
		view.drawExtraStatus();
	}
	
	@Override
	public boolean shouldShowHud() {
		return true;
	}
	
	@Override
	public boolean forceShowBindings() {
		return true;
	}
	
	/**
	 * Fills the screen by stretching the image's top pixel row over the upper half and its bottom
	 * row over the lower half, then draws the whole image at (-32, 0) over them.
	 */
	@Override
	protected void drawBackground() {
		updateColors();
		
		Rect2I sr = viewDrawer.getScreenRect();
		BufferedImage img = imageLoader.get(background);
		graphics.drawImage(
				img,
				sr.left(), sr.top(), sr.right(), (int)sr.center().y,
				0, 0, img.getWidth(), 1,
				null);
		graphics.drawImage(
				img,
				sr.left(), (int)sr.center().y, sr.right(), sr.bottom(),
				0, img.getHeight()-1, img.getWidth(), img.getHeight(),
				null);
		graphics.drawImage(img, null, -32, 0);
	}
	
	@Override
	public boolean onKeyDown(Key key, int playerIndex) {
		// The base layer handles keys first, so pause and map act only when it did not consume the
		// key.
		if (super.onKeyDown(key, playerIndex))
			return true;
		
		if (key.isPause()) {
			sfxUnpause();
			close();
			return true;
		}
		if (key == Key.MAP) {
			sfxUnpause();
			close();
			engine.pushLayer(new MapLayer(engine));
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing without a world or without a living mob for the player index; otherwise it
	 * calls the item's use script for that mob.
	 */
	private void autouse(GameItem item, int playerIndex) {
		IWorld world = engine.getWorld();
		if (world == null) return;
		world.getPersist(Persist.Kind.SCENE);
		PlayerMob mob = getPlayerMob(playerIndex);
		if (mob == null) return;
		item.getScript().onUse(item, world, mob, getPlayerData(), null, true);
	}
	
	/**
	 * Opens the selection menu that matches the item's argument kind; other kinds need no
	 * follow-up.
	 */
	private void configureEquipment(GameItem item) {
		switch (item.getArgumentKind()) {
		case TILE:
			engine.pushLayer(new TileSelectMenuLayer(engine, item));
			break;
		case MONSTER:
			engine.pushLayer(new MonsterSelectMenuLayer(engine, item));
			break;
		case PICKUP:
			engine.pushLayer(new PickupSelectMenuLayer(engine, item));
			break;
		default: break;
		}
	}
	
	/**
	 * A tunic whose potion description the player knows is named with the potion name before the
	 * item name; everything else uses the item's own modified name.
	 */
	private String getModifiedName(GameItem item) {
		if (item == null) return null;
		
		if (item.getModifier() instanceof TunicPotion.Modifier) {
			TunicPotion tp = ((TunicPotion.Modifier)item.getModifier()).getTunicPotion();
			if (getPlayerData().getKnownDescriptions().
					contains(tp.getDescription())) {
				
				return tp.getName() + " " + item.getName();
			}
		}
		
		return item.getModifiedName();
	}
	
	/**
	 * Collectibles report the player's display count; every other kind reports the item's stored
	 * argument.
	 */
	private int getItemCount(GameItem item) {
		if (item.getArgumentKind() == ItemDefinition.ArgumentKind.COLLECTIBLE) {
			return getPlayerData().getCollectibleDisplayCount(item);
		}
		return item.getArgument();
	}
	
	/**
	 * Ammo, consumable and collectible items get a suffix of a space, a fixed prefix character and
	 * their count; a consumable with argument 3 ends in that character followed by 3. A negative
	 * count uses the same two-character string as AmmoWidget.
	 */
	public String getDisplayName(GameItem item) {
		String itemName = getModifiedName(item);
		if (item.getArgumentKind() == ItemDefinition.ArgumentKind.AMMO ||
			item.getArgumentKind() == ItemDefinition.ArgumentKind.CONSUMABLE ||
			item.getArgumentKind() == ItemDefinition.ArgumentKind.COLLECTIBLE) {
		
			int count = getItemCount(item);
			String countStr = Integer.toString(count);
			if (count < 0) countStr = "\u0080\u0081";
			itemName += " \u008d" + countStr;
		}
		return itemName;
	}
}
