package nl.milavel.rme.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import log.Log;

/**
 * <p>parses rules applied to strings in format:</p>
 * <code><pre>
 * 	String RULES =
 * 			"include: ^/itw/dbeaver/cache/ca\n" +
 * 			"include: ^/itw/dbeaver/rest/ca\n" +
 * 			"exclude: /metrics$\n" +
 * 			"exclude: /health$\n" +
 * 			"exclude: /status$\n";
 * </pre></code>
 * <p>matches essentially checks if either no include patterns exist or one matches AND no exclude patterns exist or none of them matches</p>
 */
public class RegexRules {
	
	public RegexRules() {
		this(null);
	}
	
	/**
	 * @param debugName if not <tt>null</tt>, every match result is logged under this name
	 */
	public RegexRules(String debugName)  {
		this.debugName = debugName;
		includePatterns = new ArrayList<>();
		excludePatterns = new ArrayList<>();
	}

	private final String debugName;
	
	private final List<Pattern> includePatterns;
	private final List<Pattern> excludePatterns;

	/**
	 * Each line is trimmed. Prefixes are case-sensitive, and the text after the prefix is trimmed
	 * before it is compiled.
	 */
	public void parseRules(String rules) {
		String[] lines = Text.splitOnLines(rules);
		for (String rule: lines) {
			rule = Text.trimToNull(rule);
			if (rule == null) { // skip empty lines
				continue;
			}
			if (rule.startsWith("include:")) { //$NON-NLS-1$
				addIncludePattern(rule.substring("include:".length()).trim()); //$NON-NLS-1$
			}
			else if (rule.startsWith("exclude:")) { //$NON-NLS-1$
				addExcludePattern(rule.substring("exclude:".length()).trim()); //$NON-NLS-1$
			}
			else {
				// Rules on earlier lines are already added when this throws. An invalid regex also
				// throws, from Pattern.compile.
				throw new IllegalArgumentException("prefix ('include:' / 'exclude:') required for rule: " + rule); //$NON-NLS-1$
			}
		}
	}

	public void addIncludePattern(String pattern) {
		includePatterns.add(Pattern.compile(pattern));
	}
	
	public void addExcludePattern(String pattern) {
		excludePatterns.add(Pattern.compile(pattern));
	}

	/**
	 * @param request
	 * @return true if the path (without context) of the specified request matches any include rule (or no include rules were specified) and no exclude rule matches it
	 */
	public boolean matchesURI(HttpServletRequest request) {
		String uri = request.getRequestURI();
		// The request URI is not decoded and must start with the context path. Matching runs on
		// the part after it, for example "/health".
		uri = uri.substring(request.getContextPath().length()); // remove the context path prefix

		return matches(uri);
	}

	/**
	 * <p>the cache maps the string on a boolean that indicates if it matches this RegexRules instance<br>
	 * it is used to optimise repeating requests but also to act as a safe guard against accidently actively regex-matches on large load of new urls</p>
	 */
	private final WebContextThreadLocal<Map<String, Boolean>> uri2match_localCache = new WebContextThreadLocal<Map<String, Boolean>>() {
		@Override
		protected Map<String, Boolean> initialValue() {
			return new HashMap<>();
		}
	};
	
	/**
	 * @param s
	 * @return match result, cached per thread
	 */
	private boolean matches(String s) {
		
		Map<String, Boolean> uri2match = uri2match_localCache.get();

		Boolean isMatch = uri2match.get(s);
		if (isMatch == null) {
			isMatch = matchesImpl(s);
			uri2match.put(s, isMatch);
			// Bounds memory: past 1024 entries the whole cache is dropped. The result just
			// computed is still returned.
			if (uri2match.size() > 1024) {
				uri2match.clear();
			}
		}
		
		// Logs on every call, including cache hits.
		if (debugName != null) {
			Log.info(new StringBuilder().append(getClass().getSimpleName()).append("[").append(debugName).append("] '").append(s).append("' --> ").append(isMatch).toString());
		}
		return isMatch;
		
	}	
	
	public boolean matchesImpl(String s) {
		
		// An empty include list includes everything. Exclusions are still checked.
		if (!includePatterns.isEmpty() && !matchesRegex(s, includePatterns)) {
			return false; // include patterns specified but none of them matched
		}
		if (matchesRegex(s, excludePatterns)) {
			return false; // at least one exclude pattern matched
		}
		return true; // no exclude patterns specified or none of them matches and either no include patterns or at least one matches
	}
	
	private boolean matchesRegex(String s, List<Pattern> patterns) {
		for (Pattern pattern: patterns) {
			// find() matches anywhere in the string; anchor a pattern with ^ or $ to match its start
			// or end.
			if (pattern.matcher(s).find()) {
				return true;
			}
		}
		return false;
	}

}
