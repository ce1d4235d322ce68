package net.mivivel.sql.data;

import java.util.NoSuchElementException;

/**
 * Model objects have a {@linkplain Key} to their own and other {@linkplain Record}s. This {@linkplain Key}
 * represents a many-to-one or a single-to-one relationship.
 */
public final class Key<T extends Record<T>> {
	/** the type of the {@linkplain Record} this key refers to */
	public final Class<T> type;

	/** The id of the {@linkplain Record}, as stored in the database. */
	public final int id;

	/** creates a new {@linkplain Key} for the {@linkplain Record} <code>type #id</code>, or null when id is 0. */
	public static <T extends Record<T>> Key<T> create(Class<T> type, int id) {
		// Id 0 means no reference, so callers get null rather than a key.
		if (id == 0) {
			return null;
		}
		return new Key<T>(type, id);
	}

	public Key(Class<T> type, int id) {
		if (type == null) {
			throw new IllegalStateException();
		}
		// A Key always has a non-null type and a non-zero id; negative ids are accepted here but
		// rejected by select.
		if (id == 0) {
			throw new IllegalStateException("id: " + id);
		}

		this.type = type;
		this.id = id;
	}

	public static <Q extends Record<Q>> Key<Q> copy(Key<Q> key) {
		return key == null ? null : key.copy();
	}

	/** Returns a clean copy of this {@linkplain Key}. */
	public Key<T> copy() {
		// The copy carries no resolution state.
		return create(type, id);
	}

	/** the {@linkplain Record} this key refers to. */
	public T ensure() {
		// Uses the cached record when resolved (throwing when flagged missing), otherwise queries
		// the database and caches the result.
		return isResolved() ? value() : select();
	}

	/** the {@linkplain Record} this key refers to. */
	public T select() {
		if (id <= 0) {
			throw new IllegalStateException();
		}
		T result = JdbcRecordManager.queryByKey(this);
		if (result == null) {
			throw new NoSuchElementException(type.getSimpleName() + "#" + id);
		}
		// Passing a null fetcher stores DUMMY, so the key counts as resolved afterwards.
		return setResolvedTo(result, null);
	}

	/** the {@linkplain Record} this key refers to. */
	public T selectOrNull() {
		if (id <= 0) {
			throw new IllegalStateException();
		}
		T result = JdbcRecordManager.queryByKey(this);
		if (result == null) {
			return null;
		}
		return setResolvedTo(result, null);
	}

	/**
	 * dummy resolved-with, used when no {@linkplain Fetcher} was involved or the referred object is missing.
	 */
	private static final Fetcher DUMMY = new Fetcher();

	/**
	 * Points to the {@linkplain Fetcher} that loaded the {@linkplain Record} which links to this key.
	 */
	private Fetcher resolvedWith;

	/** flag, which may actually be true if resolvedWith equals DUMMY */
	private boolean isMissing;

	/**
	 * Contains the one-to-many / many-to-one / single-to-one relationship, concrete object for this
	 * {@linkplain Record}.
	 */
	private T resolvedTo;

	/**
	 * Returns true when this {@linkplain Key} was resolved, e.g. with a {@linkplain Fetcher} using
	 * {@linkplain #resolveWith(Fetcher)}.
	 */
	public boolean isResolved() {
		if (resolvedWith != null) {
			return true;
		}
		return false;
	}

	public boolean isResolvedWith(Fetcher with) {
		if (with == null) {
			throw new NullPointerException();
		}
		if (resolvedWith == with) {
			return true;
		}
		return false;
	}

	public T setResolvedTo(T value, Fetcher with) {
		if (value == null) {
			throw new IllegalStateException("resolved to null: " + this);
		}

		// A null fetcher is replaced by DUMMY so that isResolved reports true.
		this.resolvedWith = with == null ? DUMMY : with;
		this.resolvedTo = value;
		this.isMissing = false;

		if (value.id != this.id) {
			throw new IllegalStateException("revolving with invalid key [got:" + value.getKey() + ", expected:" + this + "]");
		}

		return value;
	}

	/**
	 * Marks this {@linkplain Key} as being resolved with the supplied {@linkplain Fetcher}. i.e.: adds a
	 * resolved-to object and the resolved-with entry.
	 */
	public T resolveWith(Fetcher fetcher) {
		T got = fetcher.getEntity(this);
		if (got == null) {
			// The key counts as resolved but value() will throw, so an absent row is not looked up
			// again.
			flagMissing();
		} else {
			setResolvedTo(got, fetcher);
		}
		return got;
	}

	/**
	 * Marks this {@linkplain Key} as unresolved. i.e.: Removes the resolved-to-object and the
	 * resolved-with specification.
	 */
	public void unresolve() {
		this.resolvedWith = null;
		this.resolvedTo = null;
		this.isMissing = false;
	}

	/**
	 * Flags this {@linkplain Key} as being resolved to a missing {@linkplain Record}, which makes
	 * {@linkplain #value()} throw.
	 */
	public void flagMissing() {
		// Leaves resolvedTo as it was; isMissing is what makes value() throw.
		this.resolvedWith = DUMMY;
		this.isMissing = true;
	}

	/**
	 * Returns the concrete {@linkplain Record} this relationship {@linkplain Key} resolved to.
	 * <p>
	 * Will throw an exception when this {@linkplain Key} was not previously resolved with
	 * {@linkplain #resolveWith(Fetcher)} or when this {@linkplain Key} is being flagged as (deliberately)
	 * {@linkplain #flagMissing()}.
	 * <p>
	 * This method will not check if the returned {@linkplain Record} is actually in the {@linkplain Fetcher}
	 * with which this relationship was resolved.
	 */
	public T value() {
		if (!isResolved()) {
			throw new IllegalStateException("unresolved key: " + this);
		}
		if (isMissing) {
			throw new NoSuchElementException("corrupt foreign key");
		}

		return resolvedTo;
	}

	/**
	 * Returns the concrete {@linkplain Record} this relationship {@linkplain Key} resolved to.
	 * <p>
	 * Will throw an exception when this {@linkplain Key} was not previously resolved with
	 * {@linkplain #resolveWith(Fetcher)} or when this {@linkplain Key} is being flagged as (deliberately)
	 * {@linkplain #flagMissing()}.
	 */
	public <R extends Record<R>> T value(R holder) {
		if (!isResolved()) {
			throw new IllegalStateException("unresolved key: " + this + ", holder=" + (holder == null ? "null" : holder.toDetailedString()));
		}
		if (isMissing) {
			throw new NoSuchElementException("corrupt foreign key, holder=" + (holder == null ? "null" : holder.toDetailedString()));
		}

		return resolvedTo;
	}

	@Override
	public int hashCode() {
		// Uses the same type and id as equals and ignores resolution state, so resolved and
		// unresolved keys to one record match.
		return type.hashCode() ^ id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != Key.class) {
			return false;
		}

		@SuppressWarnings("unchecked")
		Key<T> that = (Key<T>) obj;

		if (this.type != that.type) {
			return false;
		}

		if (this.id != that.id) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		// E.g. "Key[Foo#42]", or "Key[Foo#42[unresolved]]" before resolution.
		return new StringBuilder().append("Key[").append(type.getSimpleName()).append("#").append(id).append(isResolved() ? "" : "[unresolved]").append(
				"]").toString();
	}
}
