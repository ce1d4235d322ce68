package nl.milavel.rme.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Two dimensional structure:
 * - An easy Map of List of V object.
 * - Removing the last value of a key also removes the key.
 * @param <K> Key
 * @param <V> Value
 */
public class MapList<K, V> {
	// The map parents and their list children
	private final Map<K, List<V>> data = createParent();

	/**
	 * Map key list.
	 * @return List of keys
	 */
	public Set<K> keys() {
		// Live view of the map; removing a key here discards its whole list.
		return data.keySet();
	}

	/**
	 * Map values.
	 * @return Map values
	 */
	public Collection<List<V>> values() {
		return data.values();
	}

	// forwarding

	/**
	 * Add to list.
	 * @param key The key
	 * @param value e.g. The element
	 * @return Wether added
	 */
	public boolean add(K key, V value) {
		List<V> child;
		if ((child = data.get(key)) == null) {
			// The list is created lazily on the first value for a key.
			data.put(key, child = createChild());
		}

		return child.add(value);
	}

	/**
	 * List contains.
	 * @param key The key
	 * @param value e.g. The element
	 * @return Wether contained
	 */
	public boolean contains(K key, V value) {
		final List<V> child;
		if ((child = data.get(key)) == null) {
			return false;
		}

		return child.contains(value);
	}

	/**
	 * Remove from list.
	 * @param key The key
	 * @param value e.g. The element
	 * @return Wether removed
	 */
	public boolean remove(K key, V value) {
		final List<V> child;
		if ((child = data.get(key)) == null) {
			return false;
		}

		// Removes only the first equal value; the list allows duplicates.
		boolean removed = child.remove(value);

		// Dropping the key on the last removal keeps keys() limited to non-empty lists.
		if (removed && child.isEmpty()) {
			data.remove(key);
		}

		return removed;
	}

	/**
	 * Current children.
	 * @param key The key
	 * @return List
	 */
	public List<V> currentChild(K key) {
		// Returns the live list, or null for an absent key; it never creates one.
		return data.get(key);
	}

	/**
	 * Ensures child exists.
	 * @param key The key
	 * @return Child
	 */
	public List<V> ensureChild(K key) {
		List<V> child;
		if ((child = data.get(key)) == null) {
			data.put(key, child = createChild());
			// emptying the returned child directly leaves its key in place;
			// its up to the caller to prevent incoherence
		}
		return child;
	}

	/**
	 * Parent built-out method.
	 * @return Map
	 */
	protected Map<K, List<V>> createParent() {
		// Called from the field initializer, before subclass constructors run, so overrides must
		// not read subclass fields.
		return new HashMap<K, List<V>>();
	}

	/**
	 * Child built-out method.
	 * @return Child
	 */
	protected List<V> createChild() {
		return new ArrayList<V>();
	}
}
