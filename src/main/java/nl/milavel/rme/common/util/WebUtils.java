/*
 * Declares an empty public utility class in this package.
 */
package nl.milavel.rme.common.util;

public class WebUtils {
}
