package nl.milavel.rme.common;

import javax.servlet.FilterConfig;

import nl.milavel.rme.common.util.RegexRules;
import nl.milavel.rme.common.util.Text;

/**
 * Filter read params Utils.
 */
public class FilterParamUtils {

	/**
	 * Parse an integer.
	 * @param config FilterConfig
	 * @param prop Parameter name
	 * @param orElse Alternative value
	 * @return An integer
	 */
	public static int parseInt(FilterConfig config, String prop, int orElse) {
		// A parameter that trims to null falls back to orElse; a present but non-numeric value
		// fails at startup instead of defaulting.
		String val = Text.trimToNull(config.getInitParameter(prop));
		if (val == null) {
			return orElse;
		}
		try {
			return Integer.parseInt(val);
		}
		catch (NumberFormatException exc) {
			throw new IllegalStateException("prop not an int: " + prop + " ('" + val + "')", exc);
		}
	}

	/**
	 * Instantiate a class object.
	 * @param <T> Type
	 * @param config FilterConfig
	 * @param prop Parameter name
	 * @return An object
	 */
	public static <T> T instantiateFQCN(FilterConfig config, String prop) {
		// The named class needs an accessible no-argument constructor.
		String fqcn = Text.trimToNull(config.getInitParameter(prop));
		if (fqcn == null) {
			return null;
		}
		try {
			// Unchecked cast: a class of the wrong type only fails where the caller uses the
			// result.
			return (T) Class.forName(fqcn).newInstance();
		}
		catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new IllegalStateException(prop + " unusable");
		}
	}

	/**
	 * Parse URI rules.
	 * @param config FilterConfig
	 * @param prop Parameter name
	 * @param name The filter name
	 * @return A filter object
	 */
	public static RegexRules uriRules(FilterConfig config, String prop, String name) {
		// Absent rules give null, so callers must handle a missing matcher themselves.
		String rules = Text.trimToNull(config.getInitParameter(prop));
		if (rules == null) {
			return null;
		}
		RegexRules filter = new RegexRules(name);
		filter.parseRules(rules);

		return filter;
	}
}
