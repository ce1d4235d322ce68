package nl.milavel.rme.common.util;

/**
 * Generics/Reflection utils.
 */
public class GenericsUtils {

	/**
	 * More convenient coercions.
	 * @param <I> Input type
	 * @param <O> Output type
	 * @param any Object to coerce
	 * @return Coerces object
	 */
	@SuppressWarnings("unchecked")
	public static <I,O> O cast(I any) {
		// Erased, so nothing is checked here; a wrong type fails where the result is used.
		return ((O) any);
	}
}
