package nl.milavel.rme.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import log.Log;

/**
 * Enum Lookup.
 * Resolves enum constants from text, caching both hits and misses.
 */
public class EnumLookup {
	/**
	 * Marker cached for names that match no constant, since the map cannot hold each caller's
	 * fallback.
	 */
	private enum FallbackEnum {
		/** Fallback marker. */
		USE_FALLBACK_VALUE
	}

	/**
	 * Keyed by type and raw, untrimmed name; every access locks on the map itself.
	 */
	private static final Map<EnumName, Enum> typename2enum = new HashMap<>();

	/**
	 * Serve Enum from String.
	 *
	 * @param <T> The data type
	 * @param enumType Enum type
	 * @param name String name link
	 * @return The enum, or <b>null</b>
	 */
	public static <T extends Enum<T>> T fromString(Class<T> enumType, String name) {
		return fromString(enumType, name, null);
	}

	/**
	 * Serve Enum from String, using Fallback.
	 *
	 * @param <T> The data type
	 * @param enumType Enum type
	 * @param name String name link
	 * @param fallback Fallback
	 * @return The enum, or <b>null</b>
	 */
	public static <T extends Enum<T>> T fromString(Class<T> enumType, String name, T fallback) {
		if (name == null || name.isEmpty()) {
			return fallback;
		}
		// The key uses the text as given, so ' red' and 'RED' are cached as separate entries.
		EnumName typename = new EnumName(enumType, name);

		Enum enumValue;
		synchronized (typename2enum) {
			enumValue = typename2enum.get(typename);
			// return successful cache-hit
			if (enumValue != null) {
				// Misses are cached as the marker, so each caller still gets its own fallback.
				return enumValue == FallbackEnum.USE_FALLBACK_VALUE ? fallback : (T) enumValue;
			}
		}
		// The lock is not held during the scan; two threads may resolve the same name, and both
		// store the same result.
		Enum found = null;

		// discover real value, ignoring surrounding spaces and case
		name = name.trim().toUpperCase();
		// A whitespace-only name skips the scan and is cached as a miss.
		if (!name.isEmpty()) {
			for (T value : enumType.getEnumConstants()) {
				// Exact match against the uppercased text, so constants declared with lowercase
				// letters never match.
				if (value.name().equals(name)) {
					found = value;
				}
			}
		}

		if (found == null) {
			// Only reached on a cache miss; later lookups of the same text skip the scan and this
			// warning.
			Log.warn("Failed to find enum: " + enumType.getSimpleName() + "." + name);
		}

		synchronized (typename2enum) {
			typename2enum.put(typename, found == null ? FallbackEnum.USE_FALLBACK_VALUE : found);

			// accept realization failure as fallback value
			enumValue = found == null ? fallback : found;
		}

		return (T) enumValue;
	}

	/**
	 * Serve a set of Enum from String.
	 *
	 * @param <T> The data type
	 * @param enumType Enum type
	 * @param names String names
	 * @return The enum set, if any
	 */
	public static <T extends Enum<T>> EnumSet<T> fromStringSet(Class<T> enumType, Collection<String> names) {
		EnumSet<T> set = EnumSet.noneOf(enumType);
		for (String name : names) {
			// Null, blank and unknown names are dropped silently; duplicates collapse in the set.
			if (name == null) {
				continue;
			}
			name = name.trim();
			if (name.isEmpty()) {
				// helper for input normalizations
				continue;
			}

			// use the single-item logics
			T value = fromString(enumType, name);
			if (value == null) {
				// helper for bad-value filtering
				continue;
			}

			set.add(value);
		}
		return set;
	}

	/**
	 * Serve a set of Enum from Strings.
	 *
	 * @param <T> The data type
	 * @param enumType Enum type
	 * @param names List of strings
	 * @return The enum set, if any
	 */
	public static <T extends Enum<T>> EnumSet<T> fromStringArray(Class<T> enumType, String[] names) {
		if (names == null) {
			return EnumSet.noneOf(enumType);
		}
		// A null array gives an empty set; null elements are skipped later.
		Set<String> set = new HashSet<String>();
		for (String name : names) {
			set.add(name);
		}
		return fromStringSet(enumType, set);
	}

	/**
	 * Serve a set of Enum from delimited String.
	 *
	 * @param <T> The data type
	 * @param enumType Enum type
	 * @param csv CSV string
	 * @param delim Delimiter
	 * @return The enum set, if any
	 */
	public static <T extends Enum<T>> EnumSet<T> fromStringCSV(Class<T> enumType, String csv, char delim) {
		if (csv == null) {
			return EnumSet.noneOf(enumType);
		}
		Set<String> names = new HashSet<String>();
		// The delimiter is quoted, so '.' or '|' split literally; e.g. 'A,,B,' with ',' yields A
		// and B.
		for (String part : csv.split(Pattern.quote(String.valueOf(delim)))) {
			names.add(part);
		}
		return fromStringSet(enumType, names);
	}

	/**
	 * Marshal enum type into JsonArray.
	 *
	 * Example:
	 * [
	 *    "un",
	 *    "deux",
	 *    "troie"
	 * ]
	 *
	 * @param <T> the enum underlying type
	 * @param enumType the type of Enum
	 * @return JsonArray of text literal enum names, in order of ordinals
	 */
	public static <T extends Enum<T>> JsonArray toJson(Class<T> enumType) {
		JsonArray json = new JsonArray();
		// getEnumConstants returns declaration order, which is ordinal order.
		for (T enumValue : enumType.getEnumConstants()) {
			json.add(new JsonPrimitive(enumValue.name()));
		}
		return json;
	}

	private static class EnumName {
		// equality compares classes, not class names,
		// so namespace mistakes can be ruled out

		private final Class type;
		private final String name;

		/**
		 * Constructor.
		 * @param type Type
		 * @param name Name
		 */
		public EnumName(Class type, String name) {
			this.type = type;
			this.name = name;
		}

		@Override
		public int hashCode() {
			// Equal keys share a class, hence a class name, so hashCode stays consistent with
			// equals.
			return type.getName().hashCode() ^ name.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			EnumName that = (EnumName) obj;
			if (this.type != that.type || !this.name.equals(that.name)) {
				return false;
			}
			return true;
		}
	}
}
