package nl.milavel.rme.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator utils.
 */
public class IterUtils {

	/**
	 * Callback stream which DOES NOT SUPPORT "remove".
	 * @param <T> The data type
	 */
	public static abstract class IterFetchStream<T> implements IterStream<T> {
		/**
		 * Remove.
		 * @param obj Object
		 */
		@Override
		public final void remove(T obj) {
			// Removal through the iterator throws for every subclass.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Callback interface.
	 * @param <T> The data type
	 */
	public interface IterStream<T> {
		/**
		 * Fetch.
		 * @return Object, or <b>null</b> when exhausted
		 */
		public T fetch();

		/**
		 * Remove.
		 * @param obj Object
		 */
		public void remove(T obj);
	}

	/**
	 * Iterator.
	 * @param <T> The data type
	 * @param stream Incoming stream
	 * @return Iterator
	 */
	public static <T> Iterator<T> iterator(final IterStream<T> stream) {
		// Because fetch signals exhaustion with null, a stream cannot yield null elements.
		return new Iterator<T>() {
			private T cur = null;
			private T nxt = null;
			private boolean active = true;

			@Override
			public boolean hasNext() {
				// Prefetches one element; once fetch returns null it is never called again.
				if (active && nxt == null) {
					nxt = stream.fetch();
					active = nxt != null;
				}
				return active;
			}

			@Override
			public T next() {
				// Clearing cur makes a later remove fail after exhaustion.
				if (!hasNext()) {
					cur = null;
					throw new NoSuchElementException();
				}
				cur = nxt;
				nxt = null;
				return cur;
			}

			@Override
			public void remove() {
				// remove is allowed once per successful next.
				if (cur == null) {
					// prevent repeated removal
					throw new IllegalStateException();
				}
				stream.remove(cur);
				cur = null;
			}
		};
	}

	/**
	 * Iterable.
	 * @param <T> The data type
	 * @param stream Stream
	 * @return Iterable
	 */
	public static <T> Iterable<T> iterable(IterStream<T> stream) {
		// Has the same single-use limit as the Iterator overload.
		return iterable(iterator(stream));
	}

	/**
	 * Iterable.
	 * @param <T> The data type
	 * @param iter Iterator
	 * @return Iterable
	 */
	public static <T> Iterable<T> iterable(final Iterator<T> iter) {
		// VERY IMPORTANT: this Iterable always returns the same Iterator, so it MUST NOT be reused!
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return iter;
			}
		};
	}
}
