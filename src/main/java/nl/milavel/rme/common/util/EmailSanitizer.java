package nl.milavel.rme.common.util;

import java.text.Normalizer;

/**
 * Email Sanitizer.
 *
 */
public class EmailSanitizer {
	/**
	 * Sanitize e-mail.
	 * @param email The e-mail
	 * @return The e-mail
	 */
	public static String sanitizeEmail(String email) {
		// Exactly one '@' is required; 'user@' also fails, since split drops the trailing empty
		// part.
		String[] e = email.split("@");
		if (e.length != 2) {
			throw new IllegalArgumentException("Bad e-mail address " + email);
		}
		// NFD splits accents off their letters, so 'é' keeps its 'e' and loses only the mark.
		String username = Normalizer.normalize(e[0], Normalizer.Form.NFD)
				.replaceAll("([^\\p{ASCII}]|[^\\w\\.!#\\$%&'\\*\\+\\-/=\\?\\^`\\{\\|\\}~])+", "");
		// E.g. '..a...b.' becomes 'a.b'.
		username = username.replaceAll("\\.{2,}", ".").replaceFirst("^\\.+", "").replaceFirst("\\.+$", "");

		if (username.isEmpty()) {
			throw new IllegalArgumentException("Bad e-mail address " + email);
		}

		// The domain is only trimmed, never filtered.
		return username + "@" + e[1].trim();
	}

	/**
	 * Sanitize Gmail address, allowing a narrower set of username characters.
	 * @param email Gmail address
	 * @return Sanitized Gmail address
	 */
	public static String sanitizeGmail(String email) {
		String[] g = email.split("@");
		if (g.length != 2) {
			throw new IllegalArgumentException("Bad e-mail address " + email);
		}
		String username = Normalizer.normalize(g[0], Normalizer.Form.NFD)
				.replaceAll("([^\\p{ASCII}]|[^\\w\\.'\\-])+", "");
		// Dot runs are collapsed first, so at most one leading or trailing dot remains to strip.
		username = username.replaceAll("\\.{2,}", ".").replaceFirst("^\\.", "").replaceFirst("\\.$", "");

		if (username.isEmpty()) {
			throw new IllegalArgumentException("Bad e-mail address " + email);
		}

		return username + "@" + g[1].trim();
	}
}
