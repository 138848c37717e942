/*
 * Template for building one generated part. generate(name) makes the object with newObj, then runs
 * generateMainImpl and then postProcess, always in that order. Subclasses report their current
 * method, name and progress through the notify methods to the registered listeners. asyncGenerate
 * runs the same steps on a daemon thread and hands the result to the callback on that thread. The
 * listener list is a plain ArrayList shared by all of these calls.
 */
package net.dorneto.inceptus.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.inceptus.util.IProgressListener;

public abstract class PartGenerator<T> {

	/**
	 * Marker type; implementations carry the generator in use and are passed to methodChange.
	 */
	public static interface IGenerationMethod {
	}

	public static interface ICompleteListener<T> {
		public void generationDone(T obj);
	}

	public static interface IGenListener extends IProgressListener {
		public void nameChange(String name);
		public void methodChange(IGenerationMethod method);
	}

	private Random random;
	private List<IGenListener> listeners;

	public PartGenerator(Random random) {
		this.random = random;
		listeners = new ArrayList<IGenListener>();
	}

	public Random getRandom() {
		return random;
	}

	protected abstract T newObj(String name);
	protected abstract void generateMainImpl(T obj);
	protected void postProcess(T obj) {};

	/**
	 * Final, so subclasses cannot reorder the main step and the post-processing.
	 */
	public final void generate(T obj) {
		generateMainImpl(obj);
		postProcess(obj);
	}

	public final T generate(String name) {
		T obj = newObj(name);
		generate(obj);
		return obj;
	}

	/**
	 * Being a daemon, the thread does not keep the JVM alive. If generate throws, the callback is
	 * never called.
	 */
	public final void asyncGenerate(final String name, final ICompleteListener<T> l) {
		Thread t = new Thread("PartGenerator.asyncGenerate Thread") {
			public void run() {
				T obj = generate(name);
				l.generationDone(obj);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void notifyListeners(IGenerationMethod method) {
		for (IGenListener l : listeners) {
			l.methodChange(method);
		}
	}

	public void notifyListenersNameChange(String name) {
		for (IGenListener l : listeners) {
			l.nameChange(name);
		}
	}

	public void notifyListenersProgress(double p) {
		for (IGenListener l : listeners) {
			l.progress(p);
		}
	}

	public void addListener(IGenListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IGenListener listener) {
		listeners.remove(listener);
	}
}
