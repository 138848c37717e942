/*
 * Ordered list of menu items, with optional text and a default index.
 */
package net.dorneto.inceptus.logic.layer.menu;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Menu implements Iterable<MenuItem> {

	protected List<MenuItem> items;
	protected String text;
	protected int defaultIndex;

	public Menu(String text) {
		items = new LinkedList<MenuItem>();
		this.text = text;
		// -1 marks the default index as unset.
		defaultIndex = -1;
	}

	public Menu() { this(null); }

	public void add(MenuItem mi) {
		items.add(mi);
	}

	/**
	 * Returns the live list, so changes made through it change the menu.
	 */
	public List<MenuItem> getItems() {
		return items;
	}

	public int size() {
		return items.size();
	}

	public MenuItem get(int i) {
		return items.get(i);
	}

	@Override
	public Iterator<MenuItem> iterator() {
		return items.iterator();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * An unset default means the last item, so an empty menu with no default returns -1.
	 */
	public int getDefaultIndex() {
		if (defaultIndex != -1)
			return defaultIndex;
		return size()-1;
	}

	public void setDefaultIndex(int defaultIndex) {
		this.defaultIndex = defaultIndex;
	}

}
