/*
 * Lazy, pull-based pipeline over an iterator. Each stage is a StreamImpl whose next() pulls from
 * the stage before it and signals the end by throwing EndOfStreamException. filter and update wrap
 * the current chain and replace this stream's own stage, then return the same object. transform
 * builds a new Stream over the old chain, so both draw from one source. Reflection helpers read or
 * write a named field and cache the Field per runtime class. Nothing runs until a terminal call
 * (toList, toSet, toOne, apply, first, require or iteration) pulls items, and each item is
 * consumed once.
 */
package nl.milavel.rme.common.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class Stream<T> implements Iterable<T> {

	public static interface Predicate<Q> {
		boolean accept(Q item);
	}

	public static interface Transformer<I,O> {
		O transform(I item);
	}

	public static interface Operator<Q> {
		void perform(Q item);
	}

	public static <T> Stream<T> create(Iterable<T> values) {
		return new Stream<T>(values.iterator());
	}

	/**
	 * One pipeline stage: next() returns the following item or throws EndOfStreamException once
	 * the source is exhausted, so a null item is a normal value, not an end marker.
	 */
	private interface StreamImpl<Q> {
		Q next() throws EndOfStreamException;
	}

	/**
	 * Private subtype of NoSuchElementException, so the internal end signal can be caught apart
	 * from a caller's own NoSuchElementException.
	 */
	private static class EndOfStreamException extends NoSuchElementException {
	}

	/**
	 * Lookahead state of the iterator adapter: UNKNOWN means nothing is buffered, FETCHED means
	 * one item waits in the buffer, and END is sticky so the source is never pulled again.
	 */
	private enum State {
		UNKNOWN,
		FETCHED,
		END
	}

	/**
	 * Head of the current chain; filter and update reassign it, so a stage added later wraps every
	 * earlier one.
	 */
	private StreamImpl<T> stream;

	public Stream(Iterable<T> values) {
		this(values.iterator());
	}

	public Stream(Iterator<T> values) {
		stream = iteratorAsStream(values);
	}

	@Override
	public Iterator<T> iterator() {
		// Each call wraps the same chain in a fresh adapter; an item that one iterator's hasNext
		// already fetched stays buffered in that iterator and is not seen by other readers.
		return streamAsIterator(stream);
	}

	public List<T> toList() {
		return drainInto(new ArrayList<T>());
	}

	public Set<T> toSet() {
		return drainInto(new HashSet<T>());
	}

	/**
	 * Drains the whole stream even when the second item already proves failure: empty throws
	 * NoSuchElementException and two or more items throw IllegalStateException.
	 */
	public T toOne() {
		List<T> list = toList();
		if (list.isEmpty()) {
			throw new NoSuchElementException();
		}
		if (list.size() > 1) {
			throw new IllegalStateException("too many rows");
		}
		return list.get(0);
	}

	/**
	 * Pulls every item and discards it; this is what makes update operators take effect.
	 */
	public void apply() {
		for (T item : this) {
			// nothing to do
		}
	}

	private <Q extends Collection<T>> Q drainInto(Q dst) {
		for (T item : this) {
			dst.add(item);
		}
		return dst;
	}

	/**
	 * Takes exactly one item and turns the internal end signal into a plain
	 * NoSuchElementException.
	 */
	public T require() throws NoSuchElementException {
		try {
			return stream.next();
		} catch (EndOfStreamException exc) {
			throw new NoSuchElementException();
		}
	}

	public T first() {
		return first(null);
	}

	/**
	 * Returns orElse at the end; a null item from the source also returns null, so first() cannot
	 * tell a null item from an empty stream.
	 */
	public T first(T orElse) {
		try {
			return stream.next();
		} catch (EndOfStreamException exc) {
			return orElse;
		}
	}

	public <O> Stream<O> transform(final Transformer<T, O> transformer) {
		final StreamImpl<T> backing = stream;
		// The new stage is turned into an iterator and back into a stage, so the end of the
		// backing chain passes through the adapter and ends the new stream too.
		return new Stream<O>(streamAsIterator(new StreamImpl<O>() {
			public O next() {
				return transformer.transform(backing.next());
			}
		}));
	}

	public Stream<T> filter(final Predicate<T> predicate) {
		final StreamImpl<T> backing = stream;
		stream = new StreamImpl<T>() {
			public T next() throws EndOfStreamException {
				// Rejected items are skipped in a loop; the end of the backing stage escapes from
				// here as EndOfStreamException.
				while (true) {
					T item = backing.next();
					if (predicate.accept(item)) {
						return item;
					}
				}
			}
		};
		return this;
	}

	/**
	 * Parses a statement of field, operator and value, for example "age >= 18" with int.class,
	 * giving field age, operator >= and the Integer 18, then filters on that field by reflection.
	 */
	public Stream<T> filter(String stmt, Class<?> valueType) {
		// any waste of whitespace?
		while (!stmt.isEmpty() && Character.isWhitespace(stmt.charAt(0))) {
			stmt = stmt.substring(1);
		}
		// get field and operator
		String field = Text.before(stmt, ' ').trim();
		stmt = Text.after(stmt, ' ').trim();
		String cmp = Text.before(stmt, ' ').trim();
		Object val = Text.after(stmt, ' ');
		// supported?
		if (!Compare.supportedOperators().contains(cmp)) {
			throw new IllegalStateException("unsupported comparator: '"+cmp+"'");
		}
		// value conversion
		if (valueType == String.class) {
		} else if (valueType == boolean.class) {
			// Boolean.parseBoolean gives true only for "true" in any case; every other text
			// becomes false without an error.
			val = Boolean.parseBoolean((String) val);
		} else if (valueType == int.class) {
			val = Integer.parseInt((String) val);
		} else if (valueType == long.class) {
			val = Long.parseLong((String) val);
		} else if (valueType == float.class) {
			val = Float.parseFloat((String) val);
		} else if (valueType == double.class) {
			val = Double.parseDouble((String) val);
		} else {
			// Any value type other than String and the five primitives listed is rejected.
			throw new IllegalStateException();
		}
		// filtering by value requires using a field
		return filter(field, cmp, val);
	}

	/**
	 * Compares each whole item against val with the given operator instead of reading a field.
	 */
	public Stream<T> filter(final String cmp, final T val) {
		return filter(new Predicate<T>() {
			public boolean accept(T item) {
				return Compare.operator(item, cmp, val);
			}
		});
	}

	public Stream<T> filter(final String field, final String cmp, final Object val) {
		// Field cache per concrete class, because items of different subclasses can declare the
		// named field differently.
		final Map<Class<?>,Field> type2field = new HashMap<Class<?>,Field>();
		return filter(new Predicate<T>() {
			public boolean accept(T item) {
				Class<?> type = item.getClass();
				Field f = type2field.get(type);
				if (f == null) {
					type2field.put(type, f = lookupField(type, field));
				}
				return filterImpl(item, f, cmp, val);
			}
		});
	}

	public Stream<T> filter(Class<T> type, String field, final String cmp, final Object val) {
		// The field is resolved once, at call time, so a wrong name fails here instead of on the
		// first pulled item.
		final Field f = lookupField(type, field);
		return filter(new Predicate<T>() {
			public boolean accept(T item) {
				return filterImpl(item, f, cmp, val);
			}
		});
	}

	private static <T> boolean filterImpl(T item, Field f, String cmp, Object val) {
		try {
			// Reflection errors, such as an item that is not an instance of the field's class,
			// become IllegalStateException.
			return Compare.operator(f.get(item), cmp, val);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Drains this stream into a list, then reads the field from a second stream over that list and
	 * pairs results by position p. Items that are equal to each other end up as one key, and the
	 * later value wins.
	 */
	public <O> Map<T,O> map(String field, Class<O> outType) {
		int p = 0;
		List<T> items = toList();
		Map<T,O> map = new HashMap<T,O>();
		// transform(field, outType) yields exactly one value per list item in order, which keeps p
		// aligned with items.
		for (O out : Stream.create(items).transform(field, outType)) {
			map.put(items.get(p++), out);
		}
		return map;
	}

	public <O> Stream<O> transform(final String field, Class<O> outType) {
		final Map<Class<?>,Field> type2field = new HashMap<Class<?>,Field>();
		return transform(new Transformer<T, O>() {
			@SuppressWarnings("unchecked")
			public O transform(T item) {
				try {
					Class<?> type = item.getClass();
					Field f = type2field.get(type);
					if (f == null) {
						type2field.put(type, f = lookupField(type, field));
					}
					// The cast is unchecked, so a field whose type does not match O only fails
					// later where the value is used.
					return (O) f.get(item);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public <O> Stream<O> transform(Class<T> inType, String field, Class<O> outType) {
		final Field f = lookupField(inType, field);
		return transform(new Transformer<T, O>() {
			@SuppressWarnings("unchecked")
			public O transform(T item) {
				try {
					return (O) f.get(item);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/**
	 * The operator runs lazily as each item is pulled, before the item reaches later stages;
	 * nothing happens until the stream is drained.
	 */
	public Stream<T> update(final Operator<T> operator) {
		final StreamImpl<T> backing = stream;
		stream = new StreamImpl<T>() {
			public T next() throws EndOfStreamException {
				T item = backing.next();
				operator.perform(item);
				return item;
			}
		};
		return this;
	}

	/**
	 * Rewrites the field only when its current value is a key in old2new; for example with {1→2},
	 * a field holding 1 becomes 2 while 3 is left alone.
	 */
	public <V> Stream<T> update(final String field, final Map<V,V> old2new) {
		final Map<Class<?>,Field> type2field = new HashMap<Class<?>,Field>();
		return update(new Operator<T>() {
			public void perform(T item) {
				Class<?> type = item.getClass();
				Field f = type2field.get(type);
				if (f == null) {
					type2field.put(type, f = lookupField(type, field));
				}
				updateImpl(item, f, old2new);
			}
		});
	}

	public Stream<T> update(final String field, final Object val) {
		final Map<Class<?>,Field> type2field = new HashMap<Class<?>,Field>();
		return update(new Operator<T>() {
			public void perform(T item) {
				Class<?> type = item.getClass();
				Field f = type2field.get(type);
				if (f == null) {
					type2field.put(type, f = lookupField(type, field));
				}
				updateImpl(item, f, val);
			}
		});
	}

	private static <T> void updateImpl(T item, Field f, Object val) {
		try {
			// For a primitive field, val must be the matching boxed type, otherwise set throws
			// IllegalArgumentException, which is rethrown as IllegalStateException.
			f.set(item, val);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static <V,T> void updateImpl(T item, Field f, Map<V,V> old2new) {
		try {
			@SuppressWarnings("unchecked")
			V val = (V) f.get(item);
			// containsKey rather than a null check from get, so a mapping to null is still
			// applied.
			if (old2new.containsKey(val)) {
				f.set(item, old2new.get(val));
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Tries getField first, which finds public fields including inherited ones. It then falls back
	 * to getDeclaredField with setAccessible, which finds non-public fields of this exact class
	 * only. If neither finds the field, it throws IllegalStateException.
	 */
	private static <T> Field lookupField(Class<T> type, String name) {
		try {
			return type.getField(name);
		} catch (NoSuchFieldException | SecurityException e1) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException | SecurityException e2) {
				throw new IllegalStateException(e2);
			}
		}
	}

	private static <Q> StreamImpl<Q> iteratorAsStream(final Iterator<Q> it) {
		return new StreamImpl<Q>() {
			public Q next() {
				if (!it.hasNext()) {
					throw new EndOfStreamException();
				}
				return it.next();
			}
		};
	}

	/**
	 * One-item lookahead adapter: hasNext pulls an item into the buffer, and next hands it out and
	 * resets the state to UNKNOWN.
	 */
	private static <Q> Iterator<Q> streamAsIterator(final StreamImpl<Q> stream) {
		return new Iterator<Q>() {

			private State state = State.UNKNOWN;
			private Q fetched;

			private void fetch() {
				try {
					fetched = stream.next();
					state = State.FETCHED;
				} catch (EndOfStreamException exc) {
					// After END, later calls see the stored state and never call stream.next()
					// again.
					state = State.END;
				}
			}

			public boolean hasNext() {
				if (state == State.UNKNOWN) {
					fetch();
				}
				if (state == State.END) {
					return false;
				}
				if (state == State.FETCHED) {
					return true;
				}
				throw new IllegalStateException();
			}

			public Q next() {
				if (state == State.UNKNOWN) {
					fetch();
				}
				if (state == State.END) {
					throw new NoSuchElementException();
				}
				if (state == State.FETCHED) {
					Q result = fetched;
					// Clears the buffer so the adapter does not keep a reference to an item it has
					// already returned.
					fetched = null;
					state = State.UNKNOWN;
					return result;
				}
				throw new IllegalStateException();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
