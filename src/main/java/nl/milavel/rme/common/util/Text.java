package nl.milavel.rme.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Text Utils.
 */
public class Text {
	/** lookup table for hex conversion */
	private static final char[] HEX_LOOKUP_TABLE = "0123456789abcdef".toCharArray();

	/**
	 * @return the trimmed text, or <b>null</b> when it is null or blank
	 */
	public static String trimToNull(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		return text.isEmpty() ? null : text;
	}

	public static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @return two lowercase hex digits per byte
	 */
	public static String toHex(byte[] data) {
		char[] hex = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			hex[i * 2] = HEX_LOOKUP_TABLE[(data[i] >> 4) & 0xf];
			hex[i * 2 + 1] = HEX_LOOKUP_TABLE[data[i] & 0xf];
		}
		return new String(hex);
	}

	/**
	 * Splits on "\r\n", "\r" and "\n".
	 */
	public static String[] splitOnLines(String text) {
		return text.split("\\r\\n|\\r|\\n");
	}

	/**
	 * @return the text before the first <tt>c</tt>, or all of it when there is none
	 */
	public static String before(String text, char c) {
		int io = text.indexOf(c);
		return io == -1 ? text : text.substring(0, io);
	}

	/**
	 * @return the text after the first <tt>c</tt>, or "" when there is none
	 */
	public static String after(String text, char c) {
		int io = text.indexOf(c);
		return io == -1 ? "" : text.substring(io + 1);
	}

	/**
	 * @return the text with its first character in upper case, e.g. "build" gives "Build"
	 */
	public static String capitalize(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
