/*
 * Draws an item's sprite in an inventory slot and, for equipped items, a short text label chosen
 * by the item's argument kind. Sprites come from the item through a SpriteFactory, with an
 * optional tweak added before drawing. Text uses a bitmap font fetched lazily from the asset
 * registry unless one was set, and a palette color. Each drawing method saves the Graphics2D
 * transform first and restores it afterwards, so callers see the transform unchanged.
 */
package net.dorneto.inceptus.frontend.view;

import assets.Assets;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.frontend.tiles.TileDrawer;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.Pindxed;

public class ItemDrawer {
	
	private ISpriteTweak tweaks;
	private IPindxed textColor = new Pindxed();
	private BitmapFont font;
	
	public ItemDrawer() {
		
	}
	
	/**
	 * Loads the registry's default font on first use and keeps it for later calls.
	 */
	public BitmapFont getFont() {
		if (font == null)
			font = Assets.getInstance().getRegistry(BitmapFontRegistry.class).getDefault();
		return font;
	}
	
	public void setFont(BitmapFont font) {
		this.font = font;
	}

	/**
	 * Translates to (x, y) so the sprite draws relative to the slot, and does nothing for a null
	 * item.
	 */
	public void drawItem(Graphics2D g2, SpriteFactory factory,
			GameItem item, int x, int y)
	{
		if (item == null)
			return;
		
		AffineTransform oldT = g2.getTransform();
		
		g2.translate(x, y);
		ISprite s = item.createSprite(factory);
		if (tweaks != null)
			s.addTweak(tweaks);
		s.draw();
		
		g2.setTransform(oldT);
	}
	
	public void drawEquip(ViewDrawer drawer, Graphics2D g2, SpriteFactory factory, GameItem item,
			Palette p, TileDrawer tileDrawer)
	{
		drawEquip(drawer, g2, factory, item, p, false, tileDrawer);
	}
	
	/**
	 * Only the first pet in the collection's iteration order is checked; no pets means no pet is
	 * out.
	 */
	private boolean isPetOut(ViewDrawer drawer) {
		PlayerData pd = drawer.getPlayerData();
		if (pd.getPets().size() == 0)
			return false;
		Pet pet = pd.getPets().iterator().next();
		return pet.isActive();
	}
	
	/**
	 * Collectibles take their count from the player data, and every other kind uses the item's own
	 * argument.
	 */
	private int getItemCount(ViewDrawer drawer, GameItem item) {
		if (item.getArgumentKind() == ItemDefinition.ArgumentKind.COLLECTIBLE) {
			return drawer.getPlayerData().getCollectibleDisplayCount(item);
		} else {
			return item.getArgument();
		}
	}

	public void drawEquip(ViewDrawer drawer, Graphics2D g2, SpriteFactory factory, GameItem item,
			Palette p, boolean hideLabel, TileDrawer tileDrawer)
	{
		if (item == null)
			return;
		
		AffineTransform oldT = g2.getTransform();
		
		// The two translations add up to an offset of (8, 8) for the sprite.
		g2.translate(4, 0);
		ISprite s = item.createSprite(factory);
		if (tweaks != null)
			s.addTweak(tweaks);
		
		g2.translate(4, 8);
		s.draw();
		// Restored before the label so the label offset (3, -2) is relative to the caller's
		// transform, not to the sprite's.
		g2.setTransform(oldT);
		
		String label = "";
		g2.translate(3, -2);
		if (!hideLabel) switch (item.getArgumentKind()) {
		case CONSUMABLE:
		case AMMO:
			// With infinite consumables the label is drawn and the switch ends; otherwise the case
			// falls through to draw the item count.
			if (drawer.getWorld().getPlayer().hasInfiniteConsumables()) {
				p.drawString(g2, getFont(), "", 4*2, 7, textColor);
				break;
			}
		case MONSTER:
		case PICKUP:
		case COLLECTIBLE: {
			int count = getItemCount(drawer, item);
			// A negative count selects a separate label from the numeric format.
			if (count < 0) {
				label = "";
			} else {
				label = String.format("", count);
			}
			p.drawString(g2, getFont(), label, 4*2, 7, textColor);
		} break;
		case PET_STATE:
			if (isPetOut(drawer)) {
				p.drawString(g2, getFont(), "", 4*3, 7, textColor);
				break;
			} else {
				p.drawString(g2, getFont(), "", 4*3, 7, textColor);
				break;
			}
		case TILE:
			break;
		case STATIC_CHARGE: {
			int amt = item.getArgument();
			String sign = amt > 0? "" : amt < 0? "" : "";
			p.drawString(g2, getFont(), sign, 4*2, 7, textColor);
		}
		default:
			if (item.getLevel() != -1)
				p.drawString(g2, getFont(), ""+Integer.toString(item.getLevel()+1), 4*2, 7, textColor);
		}
		
		// The tile preview is drawn only after the transform is restored, so it is not shifted by
		// the label offset.
		g2.setTransform(oldT);
		if (!hideLabel && item.getArgumentKind() == ItemDefinition.ArgumentKind.TILE) {
			tileDrawer.draw(item.getArgument(), 1, 0);
		}
	}

	public ISpriteTweak getTweaks() {
		return tweaks;
	}

	public void setTweaks(ISpriteTweak tweaks) {
		this.tweaks = tweaks;
	}

	public IPindxed getTextColor() {
		return textColor;
	}

	public void setTextColor(IPindxed textColor) {
		this.textColor = textColor;
	}

}
