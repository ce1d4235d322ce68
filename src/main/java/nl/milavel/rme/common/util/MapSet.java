package nl.milavel.rme.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps each key to a set of distinct values. Sets are created lazily on add.
 */
public class MapSet <K, V> {

	private final Map<K, Set<V>> data = createParent();

	public Set<K> keys() {
		return data.keySet();
	}
	
	/**
	 * @param k
	 * @param v
	 * @return <tt>true</tt> if added, <tt>false</tt> if already present
	 */
	public boolean add(K k, V v) {
		Set<V> child = data.get(k);
		if (child == null) {
			data.put(k, child = createChild());
		}
		return child.add(v);
	}
	
	public boolean contains(K k, V v) {
		Set<V> child = data.get(k);
		return child == null ? false : child.contains(v);
	}

	/**
	 * @param k
	 * @param v
	 * @return <tt>true</tt> if found and removed, <tt>false</tt> if key or value not present
	 */
	public boolean remove(K k, V v) {
		Set<V> child = data.get(k);
		boolean isRemoved = child == null ? false : child.remove(v);
		// Prunes the key only when a value was actually removed. An empty set made by ensureChild
		// stays.
		if (isRemoved && child.isEmpty()) {
			data.remove(k);
		}
		return isRemoved;
	}
	
	/**
	 * @param k
	 * @return current sub-collection or <tt>null</tt> if key not present
	 */
	public Set<V> currentChild(K k) {
		return data.get(k);
	}
	
	/**
	 * @param k
	 * @return either the existing sub set for the key or a new empty instance added
	 */
	public Set<V> ensureChild(K k) {
		Set<V> child = data.get(k);
		if (child == null) {
			data.put(k, child = createChild());
		}
		return child;
	}
	
	/**
	 * <p>does not modify this instance</p>
	 * @return a new map where <tt>&lt;k --> set&lt;v>></tt> becomes <tt>&lt;v --> set&lt;k>></tt><br>
	 * e.g. for (a, [x, y]) you get (x, [a]), (y, [a])
	 */
	public MapSet<V, K> transpose() {
		// Keys with empty sets vanish in the result. For example, a->[x,y] and b->[x] give
		// x->[a,b] and y->[a].
		MapSet<V, K> transposed = new MapSet<V, K>();
		for (Map.Entry<K, Set<V>> entry: data.entrySet()) {
			for (V val: entry.getValue()) {
				transposed.add(val, entry.getKey());
			}
		}
		return transposed;
	}
	
	/**
	 * Called from the field initializer, before any subclass fields are set.
	 */
	protected Map<K, Set<V>> createParent() {
		return new HashMap<K, Set<V>>(); 
	}

	protected Set<V> createChild() {
		return new HashSet<V>(); 
	}
	
}
