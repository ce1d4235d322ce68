/*
 * Static helpers compare two sets without changing them, each result being a fresh HashSet or
 * list. createChangeSet runs findAdded, findRetained and findRemoved on one older/newer pair and
 * bundles the results.
 */
package nl.milavel.rme.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SetOperations {
	
	/**
	 * Sorts a copy in an ArrayList, so the input collection keeps its own order.
	 */
	public static <T> Collection<T> orderBy(Collection<T> values, Comparator<T> orderBy) {
		List<T> list = new ArrayList<>(values);
		Collections.sort(list, orderBy);
		return list;
	}
	
	public static <T> Set<T> and(Set<T> a, Set<T> b) {
		Set<T> c = new HashSet<T>();
		c.addAll(a); // set of items in current a
		c.retainAll(b); // retain those only contained by b
		return c;
	}
	
	/**
	 * Returns the elements of newer that are missing from older.
	 */
	public static <T> Set<T> findAdded(Set<T> older, Set<T> newer) {
		Set<T> added = new HashSet<T>();
		added.addAll(newer);
		added.removeAll(older);
		return added;
	}

	public static <T> Set<T> findRetained(Set<T> a, Set<T> b) {
		return and(a, b);
	}

	public static <T> Set<T> findRemoved(Set<T> older, Set<T> newer) {
		Set<T> removed = new HashSet<T>();
		removed.addAll(older);
		removed.removeAll(newer);
		return removed;
	}

	/**
	 * Example: older {1,2} and newer {2,3} give added {3}, retained {2} and removed {1}.
	 */
	public static <T> ChangeSet<T> createChangeSet(Set<T> older, Set<T> newer) {
		ChangeSet<T> changeSet = new ChangeSet<T>();
		changeSet.older = older;
		changeSet.newer = newer;
		changeSet.added = findAdded(older, newer);
		changeSet.retained = findRetained(older, newer);
		changeSet.removed = findRemoved(older, newer);
		return changeSet;
	}
	
	public static class ChangeSet <T> {
		/**
		 * older and newer hold the caller's own set references, while the other three are new
		 * sets.
		 */
		public Set<T> older, newer, added, retained, removed;
	}

}
