package nl.milavel.rme.common;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import nl.milavel.rme.common.util.RegexRules;

/**
 * Filter based on URI rules.
 */
public abstract class UriRulesFilter implements Filter {
	/**
	 * Set by init; a subclass overriding init must call super.init or doFilter has no rules.
	 */
	private RegexRules uriMatcher;

	@Override
	public void init(FilterConfig config) throws ServletException {
		this.uriMatcher = FilterParamUtils.uriRules(config, "uri-rules", null);
	}

	/**
	 * Final so every subclass keeps the rule check; only matching URIs reach doFilterImpl.
	 */
	@Override
	public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// Assumes an HTTP request; other request types fail the cast. Without uri-rules every
		// request passes through.
		if (uriMatcher == null || !uriMatcher.matchesURI((HttpServletRequest) request)) {
			// pass-through
			chain.doFilter(request, response);
		}
		else {
			// filter
			doFilterImpl(request, response, chain);
		}
	}

	public abstract void doFilterImpl(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException;

	@Override
	public void destroy() {
		// noop
	}
}
