/*
 * Holds a mob's actions keyed by id in a TreeMap, so iteration and actionList follow id order, and
 * adding an action with an existing id replaces it. As a GameObject it is the parent of each
 * contained action, giving them its time and receiving their change notifications.
 */
package net.dorneto.inceptus.model.mob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.dorneto.inceptus.model.GameObject;

public class Actions extends GameObject implements Iterable<Action> {
	private static final long serialVersionUID = 1L;
	
	private Map<String, Action> actions = new TreeMap<String, Action>();
	
	public Actions() { }
	
	public Actions(Action a) {
		this();
		add(a);
	}
	
	/**
	 * Copies each action through Action's copy constructor, which leaves parent unset; add then
	 * makes this container the parent and restarts each action's start time.
	 */
	public Actions(Actions actions) {
		this();
		for (Action a: actions.actions.values()) {
			this.add(new Action(a));
		}
	}
	
	public int size() {
		return actions.size();
	}

	@Override
	protected void updateChildParents() {
		for (Action a: actions.values()) {
			a.setParent(this);
		}
	}

	@Override
	public Iterator<Action> iterator() {
		return actions.values().iterator();
	}
	
	public List<Action> actionList() {
		return new ArrayList<Action>(actions.values());
	}
	
	public void add(Action act) {
		actions.put(act.id(), act);
		act.setParent(this);
		changed();
	}
	
	public boolean has(String id) {
		return actions.containsKey(id);
	}
	
	public Action get(String id) {
		return actions.get(id);
	}
	
	public void remove(String id) {
		if (has(id)) {
			actions.remove(id);
			changed();
		}
	}
	
	/**
	 * Unlike remove(String), this notifies a change even when the id was absent.
	 */
	public void remove(Action a) {
		actions.remove(a.id());
		changed();
	}
	
	public void clear() {
		actions.clear();
		changed();
	}

}
