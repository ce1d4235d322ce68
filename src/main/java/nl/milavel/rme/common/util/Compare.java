package nl.milavel.rme.common.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Comparison Utils.
 */
public class Compare {
	/**
	 * Assert equals.
	 * @param a The a
	 * @param b The b
	 */
	public static void assertEq(Object a, Object b) {
		if (!equals(a, b)) {
			throw new IllegalStateException("'" + a + "' vs '" + b + "'");
		}
	}

	/**
	 * Equals.
	 * @param a The a
	 * @param b The b
	 * @return  Whether equal
	 */
	public static boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		// Exactly one side null gives false; both null was already caught by the identity check.
		if (a == null ^ b == null) {
			return false;
		}
		return a.equals(b);
	}

	/**
	 * Equals, ignoring case.
	 * @param a The a
	 * @param b The b
	 * @return  Whether equal, ignoring case
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		if (a == b) {
			return true;
		}
		if (a == null ^ b == null) {
			return false;
		}
		return a.equalsIgnoreCase(b);
	}

	/**
	 * Compare.
	 * @param a The a
	 * @param b The b
	 * @return  Comparison result
	 */
	public static int compare(Object a, Object b) {
		// Non-Comparable values are rejected up front, even when the two would be equal.
		if (a != null && !(a instanceof Comparable)) {
			throw new IllegalStateException();
		}
		if (b != null && !(b instanceof Comparable)) {
			throw new IllegalStateException();
		}

		if (equals(a, b)) {
			return 0;
		}

		// Nulls sort before every non-null value.
		if (a == null) {
			return -1;
		}
		else if (b == null) {
			return 1;
		}
		else {
			// Mixed types, e.g. Integer against String, throw ClassCastException from compareTo.
			return ((Comparable) a).compareTo(b);
		}
	}

	/**
	 * Compare ignoring case.
	 * @param a The a
	 * @param b The b
	 * @return  Comparison result, ignoring case
	 */
	public static int compareIgnoreCase(String a, String b) {
		// Both sides are lowercased so ordering ignores case; nulls still sort first.
		if (a != null) {
			a = a.toLowerCase();
		}
		if (b != null) {
			b = b.toLowerCase();
		}

		return compare(a, b);
	}

	/**
	 * Kept in step with the cases of operator, so supportedOperators reports exactly what it
	 * accepts.
	 */
	private static final Set<String> operators = new HashSet<>();
	static {
		operators.add("=");
		operators.add("==");
		operators.add("!=");
		operators.add("<");
		operators.add(">");
		operators.add("<=");
		operators.add(">=");
		operators.add("LIKE");
	}

	/**
	 * Supported Operators.
	 * @return Supported operators
	 */
	public static Set<String> supportedOperators() {
		return Collections.unmodifiableSet(operators);
	}

	/**
	 * Operator.
	 * @param a The a
	 * @param cmp Compare mode
	 * @param b The b
	 * @return  True, if conditions met
	 */
	public static boolean operator(Object a, String cmp, Object b) {
		// A null cmp throws NullPointerException from the string switch.
		switch (cmp) {
			case "=":
				// fall through
			case "==":
				return equals(a, b);
			case "!=":
				return !equals(a, b);
			case "<":
				return compare(a, b) < 0 ? true : false;
			case ">":
				return compare(a, b) > 0 ? true : false;
			case "<=":
				return compare(a, b) <= 0 ? true : false;
			case ">=":
				return compare(a, b) >= 0 ? true : false;

			case "LIKE": {
				if (a != null && !(a instanceof String)) {
					throw new IllegalStateException();
				}
				// A null search text never matches, but a null pattern is an error.
				if (b == null) {
					throw new IllegalStateException();
				}

				if (a == null) {
					return false;
				}
				else {
					String search = (String) a;
					String pattern = (String) b;

					// Matching is case-sensitive and only '%' acts as a wildcard.
					int io = pattern.indexOf('%');
					if (io == -1) {
						throw new IllegalStateException("must contain '%'");
					}

					// E.g. 'ab%yz' needs prefix 'ab' and suffix 'yz'; a lone '%' matches any text.
					if (io == pattern.lastIndexOf('%')) {
						// single string segment, no middle as-is wildcard
						return search.length() >= pattern.length() - 1
								&& search.startsWith(pattern.substring(0, io))
								&& search.endsWith(pattern.substring(io + 1, pattern.length()));
					}

					// With two wildcards only the '%text%' form is accepted; 'a%b%c' falls through
					// and is rejected.
					if (io == 0 && pattern.lastIndexOf('%') == pattern.length() - 1) {
						// middle textual pattern embedded in wildcards
						return search.contains(pattern.substring(1, pattern.length() - 1));
					}

					throw new UnsupportedOperationException("unsupported pattern: '" + pattern + "'");
				}
			}
			default:
				throw new IllegalStateException("unknown comparator: '" + cmp + "'");
		}
	}
}
