package net.dorneto.gameutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener list for one source type. fire calls every listener through an Invoker, in the order
 * they were added. Listeners may add or remove listeners while being called; the change applies
 * from the next fire.
 */
public class EventManager<L, S> {

	public static interface Invoker<L, S> {
		void invoke(L listener, S source);
	}

	private final List<L> listeners = new ArrayList<L>();

	public EventManager() {
	}

	public void addListener(L l) {
		listeners.add(l);
	}

	public void removeListener(L l) {
		listeners.remove(l);
	}

	public void fire(Invoker<L, S> inv, S source) {
		for (L l : new ArrayList<L>(listeners))
			inv.invoke(l, source);
	}
}
