package nl.milavel.rme.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps group to key to a set of values, so one key can hold several distinct values. Inner maps
 * and sets are created lazily on add.
 */
public class MapMapSet <G, K, V> {

	public static void main(String[] args) {
		
		MapMapSet<String, String, String> map = new MapMapSet<String, String, String>();

		map.add("a", "0", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		map.add("a", "1", "-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Keeps both "_" and "_1" under key "0" of group "a". It does not replace the earlier
		// value.
		map.add("a", "0", "_1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		map.add("a", "1", "-2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		map.add("b", "0", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		map.add("b", "1", "-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
	}
	
	private final Map<G, Map<K, Set<V>>> data = createGroupMap();

	/**
	 * <p>don't use this method unless you really need to<br>
	 * safe use could be for instance, when you have a series of specific action to do on all sub-collections
	 * e.g. if you have a consumer or a interface / delegated method for each value you could do forEach, collect or others on the respective streams</p>
	 * @return map of groups to maps of keys to the set of values specified for that key
	 */
	public Map<G, Map<K, Set<V>>> backing() {
		// Live map: edits made through it skip the pruning done by remove().
		return data;
	}
	
	/**
	 * @param group
	 * @param key
	 * @param value
	 * @return add to map if value not already present, <tt>true</tt> if added, <tt>false</tt> if already present
	 */
	public boolean add(G group, K key, V value) {
		Map<K, Set<V>> map = data.get(group);
		if (map == null) {
			data.put(group, map = createKeyValueMap());
		}
		Set<V> set = map.get(key);
		if (set == null) {
			map.put(key, set = createValueSet());
		}
		// Gives true only when the value was not yet in the set for that group and key.
		return set.add(value);
	}
	
	/**
	 * @return live view of the present groups, modifications to the result affect the map
	 */
	public Set<G> keys() {
		return data.keySet();
	}
	
	public Map<K, Set<V>> get(G group) {
		return data.get(group);
	}
	
	public Set<V> get(G group, K key) {
		Map<K, Set<V>> map = data.get(group);
		return map == null ? null : map.get(key);
	}
	
	public Set<V> get(G group, K key, Set<V> fallback) {
		Map<K, Set<V>> map = data.get(group);
		// The fallback is used only when the key is absent. A present key maps to its set, which
		// is empty only if it was altered through the live maps.
		return map == null || !map.containsKey(key) ? fallback: map.get(key);
	}
	
	public boolean contains(G group, K key, V value) {
		Map<K, Set<V>> map = data.get(group);
		if (map == null) {
			return false;
		}
		Set<V> set = map.get(key);
		if (set == null) {
			return false;
		}
		return set.contains(value);
	}
	
	public boolean remove(G group, K key, V value) {
		Map<K, Set<V>> map = data.get(group);
		if (map == null) {
			return false;
		}
		Set<V> set = map.get(key);
		if (set == null) {
			return false;
		}
		boolean isRemoved = set.remove(value);
		// Returns early so that nothing is pruned when the value was not there.
		if (!isRemoved) {
			return false;
		}
		// Prunes the empty set first, then the empty group, so containsGroup and keys() show no
		// leftovers.
		if (set.isEmpty()) {
			map.remove(key);
		}
		if (map.isEmpty()) {
			data.remove(group);
		}
		return isRemoved;
	}
	
	public boolean containsGroup(G group) {
		return data.containsKey(group);
	}

	/**
	 * @param group
	 * @return current sub-collection or <tt>null</tt> if group not present
	 */
	public Map<K, Set<V>> currentGroup(G group) {
		return data.get(group);
	}
	
	/**
	 * @param group
	 * @return either the existing sub map for the group or a new empty instance added
	 */
	public Map<K, Set<V>> ensureGroup(G group) {
		Map<K, Set<V>> child = data.get(group);
		if (child == null) {
			data.put(group, child = createKeyValueMap());
		}
		return child;
	}
	
	/**
	 * Called from the field initializer, before any subclass fields are set.
	 */
	protected Map<G, Map<K, Set<V>>> createGroupMap() {
		return new HashMap<>(); 
	}
	
	protected Map<K, Set<V>> createKeyValueMap() {
		return new HashMap<>();
	}
	
	protected Set<V> createValueSet() {
		return new HashSet<V>();
	}
	
	public static class MapMapSetEntry<G, K, V> {

		private final G group;
		private final K key;
		private final V value;
		
		public MapMapSetEntry(G group, K key, V value) {
			this.group = group;
			this.key = key;
			this.value = value;
		}

		public G getGroup() {
			return group;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return new StringBuilder()
					.append("[")
					.append("group=").append(group)
					.append(", key=").append(key)
					.append(", value=").append(value)
					.append("]").toString();
		}
		
	}
	
}
