/*
 * Per-thread value store, kept in an ordinary map keyed by Thread and guarded by locking on that
 * map. Entries can be listed, pruned for dead threads with gc, and released all at once with
 * destroy. Subclasses supply defaults through initialValue and cleanup through onDestroy. destroy
 * is one-way: afterwards set, get and remove throw IllegalStateException.
 */
package nl.milavel.rme.common.util;

import java.util.HashMap;
import java.util.Map;

public class WebContextThreadLocal<V> {

	private final Map<Thread,V> thread2value;
	private boolean isActive;

	public WebContextThreadLocal() {
		thread2value = new HashMap<Thread,V>();
		isActive = true;
	}

	protected V initialValue() {
		return null;
	}

	protected void onDestroy(Thread t, V value) {
	}

	public final void set(V value) {
		Thread key = Thread.currentThread();
		synchronized (thread2value) {
			if (isActive) {
				thread2value.put(key, value);
				return;
			}
		}
		throw new IllegalStateException();
	}

	public final V get() {
		Thread key = Thread.currentThread();
		synchronized (thread2value) {
			if (isActive) {
				// containsKey rather than a null check, so a stored null is returned as is and
				// initialValue runs only once per thread.
				if (thread2value.containsKey(key)) {
					return thread2value.get(key);
				}
				V value = initialValue();
				thread2value.put(key, value);
				return value;
			}
		}
		throw new IllegalStateException();
	}

	public final V remove() {
		Thread key = Thread.currentThread();
		synchronized (thread2value) {
			if (isActive) {
				return thread2value.remove(key);
			}
		}
		throw new IllegalStateException();
	}

	/**
	 * Collects and removes entries of threads that are no longer alive while holding the lock,
	 * then runs onDestroy for them after releasing it.
	 */
	public final void gc() {
		// get all isDead() threads
		Map<Thread,V> copy = new HashMap<Thread,V>();
		synchronized (thread2value) {
			for (Map.Entry<Thread,V> entry : thread2value.entrySet()) {
				if (!entry.getKey().isAlive()) {
					copy.put(entry.getKey(), entry.getValue());
				}
			}
			for (Thread key : copy.keySet()) {
				thread2value.remove(key);
			}
		}
		doDestroy(copy);
	}

	public final void destroy() {
		Map<Thread,V> copy;
		synchronized (thread2value) {
			if (!isActive) {
				throw new IllegalStateException();
			}
			isActive = false;
			// The entries are copied before clearing, so onDestroy can still receive every value
			// once the lock is released.
			copy = new HashMap<Thread,V>(thread2value);
			thread2value.clear();
		}
		doDestroy(copy);
	}

	/**
	 * Runs outside the lock, so onDestroy callbacks do not block set, get or remove on other
	 * threads.
	 */
	private void doDestroy(Map<Thread,V> copy) {
		for (Map.Entry<Thread, V> entry : copy.entrySet()) {
			onDestroy(entry.getKey(), entry.getValue());
		}
	}
}
