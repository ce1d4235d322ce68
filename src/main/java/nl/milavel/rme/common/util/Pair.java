package nl.milavel.rme.common.util;

/**
 * Two values as one, e.g. a two-part map key. Either part may be null.
 */
public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public int hashCode() {
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> that = (Pair<?, ?>) obj;
		return Compare.equals(this.first, that.first) && Compare.equals(this.second, that.second);
	}
}
