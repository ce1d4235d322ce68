package nl.milavel.rme.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>type-safe</p>
 * <p>group keys to a collection of child keys with corresponding child values<br>
 * e.g. section names to a collection of entry names with their contents in those sections</p>
 * <p>sets can be added to this data structure using a for loop or the putAll method</p>
 * 
 * @param <G> group type
 * @param <K> key type
 * @param <V> value type
 */
public class MapMap <G, K, V> {

	/**
	 * Demo only: prints the four entries. The order follows the HashMap iteration order, not the
	 * order of the puts.
	 */
	public static void main(String[] args) {
		
		MapMap<String, String, String> map = new MapMap<String, String, String>();

		map.put("a", "0", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		map.put("a", "1", "-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		map.put("b", "0", "_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		map.put("b", "1", "-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Iterable<MapMapEntry<String, String, String>> all = map.entries();
		
		for (MapMapEntry<String, String, String> entry: all) {
			System.out.println(entry);
		}
		
	}

	/**
	 * <p>becomes map of group keys to child maps<br>
	 * e.g. section names and child map of entry names and values in the section</p>
	 */
	private final Map<G, Map<K, V>> data = createParent();

	/**
	 * <p>don't use this method unless you really need to<br>
	 * safe use could be for instance, when you have a series of specific action to do on all sub-collections
	 * e.g. if you have a consumer or a interface / delegated method for each value you could do forEach, collect or others on the respective streams</p>
	 * @return map of groups to child maps
	 */
	public Map<G, Map<K, V>> backing() {
		// Live map: changes made through it skip the empty-group cleanup that remove() does.
		return data;
	}

	/**
	 * @return set of all groups
	 */
	public Set<G> groups() {
		// Live view of the group keys. It can hold groups with no entries when they were created
		// by ensureGroup.
		return data.keySet();
	}
	
	/**
	 * @param group
	 * @return set of keys for specified group, <b><tt>null</tt> if the requested group is not present</b>
	 */
	public Set<K> keys(G group) {
		Map<K, V> child = data.get(group);
		if (child == null) {
			// An absent group gives null, not an empty set. Callers must check for it.
			return null;
		}
		return child.keySet();
	}

	/**
	 * <b>use this method</b> to add a sub-collection of entries<br>
	 * type restriction ensures sub-collection of differing group or <k, v> introduces compiler error
	 * @param that
	 */
	public void putAll(MapMap<G, K, V> that) {
		for (MapMapEntry<G, K, V> entry: that.entries()) {
			put(entry.getGroup(), entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * @param group
	 * @param key
	 * @param value
	 * @return if caller replaces an existing value, previous value is returned
	 */
	public V put(G group, K key, V value) {
		Map<K, V> child = data.get(group);
		// Child maps are created lazily, so a group exists only after its first put or
		// ensureGroup.
		if (child == null) {
			data.put(group, child = createChild());
		}
		return child.put(key, value);
	}
	
	public V get(G group, K key) {
		Map<K, V> child = data.get(group);
		// Gives null both for a missing key and for a stored null value. Use contains or the
		// fallback overload to tell them apart.
		return child == null ? null : child.get(key);
	}

	public V get(G group, K key, V fallback) {
		Map<K, V> child = data.get(group);
		// containsKey is checked so that a stored null value is returned rather than replaced by
		// the fallback.
		return child == null || !child.containsKey(key) ? fallback : child.get(key);
	}

	public boolean contains(G group, K key) {
		Map<K, V> child = data.get(group);
		return child == null ? false : child.containsKey(key);
	}
	
	/**
	 * @param group
	 * @param key
	 * @return <tt>null</tt> if not present, otherwise value removed
	 */
	public V remove(G group, K key) {
		Map<K, V> child = data.get(group);
		V removed = child == null ? null : child.remove(key);
		// Drops the group once its last key is gone. This also drops an empty group made by
		// ensureGroup, even when nothing was removed.
		if (child != null && child.isEmpty()) {
			data.remove(group);
		}
		return removed;
	}
	
	public boolean containsGroup(G group) {
		return data.containsKey(group);
	}
	
	/**
	 * @param group
	 * @return current sub-collection or <tt>null</tt> if group not present
	 */
	public Map<K, V> currentGroup(G group) {
		return data.get(group);
	}

	/**
	 * @param group
	 * @return either the existing sub map for the group or a new empty instance added
	 */
	public Map<K, V> ensureGroup(G group) {
		Map<K, V> child = data.get(group);
		if (child == null) {
			data.put(group, child = createChild());
		}
		return child;
	}
	
	/**
	 * Called from the field initializer during construction, before any subclass fields are set.
	 * Overrides must not rely on subclass state.
	 */
	protected Map<G, Map<K, V>> createParent() {
		return new HashMap<G, Map<K,V>>(); 
	}
	
	protected Map<K, V> createChild() {
		return new HashMap<K, V>(); 
	}

	/**
	 * <p>this is simply a tuple with three fields, Group (G), Key (K) and Value (V).<br>
	 * call 'entries()' to transform a MapMap into a collection of this.</p> 
	 *
	 * @param <G> Group Type
	 * @param <K> Key type
	 * @param <V> Value type
	 */
	public static class MapMapEntry<G, K, V> {

		private final G group;
		private final K key;
		private final V value;
		
		public MapMapEntry(G group, K key, V value) {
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
			StringBuilder sb = new StringBuilder().append("["); //$NON-NLS-1$
			sb.append("group=").append(group); //$NON-NLS-1$
			sb.append(", key=").append(key); //$NON-NLS-1$
			sb.append(", value=").append(value); //$NON-NLS-1$
			sb.append("]"); //$NON-NLS-1$
			return sb.toString();
		}
		
	}
	
	/**
	 * @return iterable collection of all entries, each entry represents group -> key/value combination
	 */
	public Iterable<MapMapEntry<G, K, V>> entries() {
		
		IterUtils.IterFetchStream<MapMapEntry<G, K, V>> stream = new IterUtils.IterFetchStream<MapMapEntry<G, K, V>>() {
			
			private final Iterator<Map.Entry<G, Map<K, V>>> groupIterator;
			private Map.Entry<G, Map<K, V>> groupEntry;
			private Iterator<Map.Entry<K, V>> childIterator;
			
			{
				// Bound to the live entry set. Changing the map while iterating makes HashMap's
				// fail-fast iterators throw ConcurrentModificationException.
				groupIterator = data.entrySet().iterator();
			}
			
			@Override
			public MapMapEntry<G, K, V> fetch() {
				// Loops so that groups with an empty child map are skipped rather than ending the
				// iteration early.
				while (true) {
					if (childIterator == null) {
						if (!groupIterator.hasNext()) { //not inited or on last group?
							// Entries are never null, so null marks the end without ambiguity.
							return null; //--> done: return null as indicator
						}
						groupEntry = groupIterator.next();
						childIterator = groupEntry.getValue().entrySet().iterator();
					}
					if (childIterator.hasNext()) {
						Map.Entry<K, V> childEntry = childIterator.next();
						// Copies the group, key and value at fetch time. Later puts do not change
						// an entry already returned.
						return new MapMapEntry<G, K, V>(groupEntry.getKey(), childEntry.getKey(), childEntry.getValue());
					}
					else { //done with that entry:
						childIterator = null;
					}
				}
			}
		};
		
		return IterUtils.iterable(stream); // creates iterable iterator from stream implementation
		
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("["); //$NON-NLS-1$
		int counter = 0;
		for (MapMapEntry<G, K, V> entry: entries()) {
			sb.append("\n\t{ group="); //$NON-NLS-1$
			sb.append(entry.getGroup()).append(", key="); //$NON-NLS-1$
			sb.append(entry.getKey()).append(", value="); //$NON-NLS-1$
			sb.append(entry.getValue());
			sb.append("},"); //$NON-NLS-1$
			counter++;
		}
		// Adds the newline only when there are entries, so an empty map prints "[]".
		if (counter > 0) {
			sb.append("\n"); //$NON-NLS-1$
		}
		sb.append("]"); //$NON-NLS-1$
		return sb.toString();
	}
	
}
