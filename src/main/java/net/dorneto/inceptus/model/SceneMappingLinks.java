/*
 * Immutable value describing a scene's place on the map: its open directions, room kind, item and
 * freebie flags, optional dungeon, town and warp details, and a title. Constructors copy the
 * direction set, getLinks hands out a read-only view, and the with-methods return changed copies
 * instead of editing the object.
 */
package net.dorneto.inceptus.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.dorneto.gameutil.Direction;

public class SceneMappingLinks implements ISceneMappingLinks, Serializable {
	private static final long serialVersionUID = 1L;
	
	private final Set<Direction> links;
	private final RoomKind roomKind;
	private final boolean item;
	private final boolean freebie;
	private final DungeonInfo dungeonInfo;
	private final TownInfo townInfo;
	private final WarpInfo warpInfo;
	private final String title;
	
	public SceneMappingLinks(final Set<Direction> links,
			final RoomKind roomKind, final boolean item, final boolean freebie,
			final DungeonInfo dungeonInfo, final TownInfo townInfo, final WarpInfo warpInfo,
			final String title) {
		// EnumSet.copyOf makes a private copy, so later edits to the caller's set have no effect;
		// it throws for a null set or for an empty set that is not itself an EnumSet.
		this.links = EnumSet.copyOf(links);
		this.roomKind = roomKind;
		this.item = item;
		this.freebie = freebie;
		this.dungeonInfo = dungeonInfo;
		this.townInfo = townInfo;
		this.warpInfo = warpInfo;
		this.title = title;
	}
	
	public SceneMappingLinks(final Set<Direction> links,
			final RoomKind roomKind, final boolean item, final boolean freebie) {
		// Leaves dungeon, town and warp info and the title null.
		this(links, roomKind, item, freebie, null, null, null, null);
	}
	
	public SceneMappingLinks(final ISceneMappingLinks other) {
		this.links = EnumSet.copyOf(other.getLinks());
		this.roomKind = other.getRoomKind();
		this.item = other.hasItem();
		this.freebie = other.isFreebie();
		this.dungeonInfo = other.getDungeonInfo();
		this.townInfo = other.getTownInfo();
		this.warpInfo = other.getWarpInfo();
		this.title = other.getTitle();
	}

	@Override
	public DungeonInfo getDungeonInfo() {
		return dungeonInfo;
	}

	@Override
	public Set<Direction> getLinks() {
		// Callers can read the links but not change them.
		return Collections.unmodifiableSet(links);
	}

	@Override
	public RoomKind getRoomKind() {
		return roomKind;
	}

	@Override
	public boolean isFreebie() {
		return freebie;
	}

	@Override
	public boolean hasItem() {
		return item;
	}
	
	/**
	 * Returns a new object that differs only in the item flag; this one is left as it was.
	 */
	public SceneMappingLinks withItem(final boolean item) {
		return new SceneMappingLinks(
				links, roomKind, item, freebie,
				dungeonInfo, townInfo, warpInfo, title);
	}
	
	public SceneMappingLinks withWarpInfo(final WarpInfo warpInfo) {
		return new SceneMappingLinks(
				links, roomKind, item, freebie,
				dungeonInfo, townInfo, warpInfo, title);
	}

	@Override
	public TownInfo getTownInfo() {
		return townInfo;
	}

	@Override
	public WarpInfo getWarpInfo() {
		return warpInfo;
	}

	@Override
	public String getTitle() {
		return title;
	}
}
