/*
 * Covers Hash digests and stream copying, the servlet filter helpers that parse uri rules and
 * typed init parameters, and Env. A FilterConfig built from a map feeds FilterParamUtils and
 * UriRulesFilter, so filters run without a servlet container.
 */
package nl.milavel.rme.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;

import nl.milavel.rme.common.util.RegexRules;
import nl.milavel.rme.common.util.Text;

public class CommonTest {
	@Test
	public void hashes() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hash.utf8sha1hex("abc"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hash.utf8sha256hex("abc"));
		// With several arguments, each part is hashed, the hex digests are joined with ':', and
		// that text is hashed again.
		assertEquals(Hash.utf8sha256hex(Hash.utf8sha256hex("a") + ":" + Hash.utf8sha256hex("b")), Hash.utf8sha256hex("a", "b"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
				Text.toHex(Hash.hash(new ByteArrayInputStream(Text.utf8("abc")), "SHA-1")));
		// Offset 1 and length 3 select "abc" out of "xabcx", so the digest equals the one above.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Text.toHex(Hash.sha1(Text.utf8("xabcx"), 1, 3)));

		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// copy returns the number of bytes it moved, 10000.
		assertEquals(10000, Hash.copy(new ByteArrayInputStream(new byte[10000]), copy));
		assertEquals(10000, copy.size());
		try {
			// An unknown algorithm name surfaces as IllegalStateException.
			Hash.hash(new byte[0], 0, 0, "NO-SUCH");
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	/**
	 * FilterConfig backed by a map; the servlet context is null, so only init parameters can be
	 * read.
	 */
	private static FilterConfig config(final Map<String, String> params) {
		return new FilterConfig() {
			public String getFilterName() {
				return "test";
			}

			public ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String name) {
				return params.get(name);
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(params.keySet());
			}
		};
	}

	@Test
	public void uriRulesAndFilterParameters() throws Exception {
		// One rule per line, with blank lines and surrounding spaces skipped. A path passes when
		// it matches an include and no exclude. /other/build/all fails the ^ anchor. /build/health
		// hits the exclude, but /build/health/all does not, because the exclude ends in $.
		RegexRules rules = FilterParamUtils.uriRules(config(Map.of("rules", "include: ^/build/\r\n\n include: ^/crud/ \nexclude: /health$")),
				"rules", "test");
		assertTrue(rules.matchesImpl("/build/all"));
		assertTrue(rules.matchesImpl("/crud/portal/1"));
		assertFalse(rules.matchesImpl("/build/health"));
		assertFalse(rules.matchesImpl("/other/build/all"));
		assertTrue(rules.matchesImpl("/build/health/all"));
		// An empty rule set matches everything, a blank parameter yields null, and a line without
		// include: or exclude: is rejected.
		assertTrue(new RegexRules().matchesImpl("/anything"));
		assertNull(FilterParamUtils.uriRules(config(Map.of("rules", " ")), "rules", null));
		try {
			new RegexRules().parseRules("/build/.*");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// without uri-rules a filter lets every request pass
		boolean[] passed = { false };
		// doFilterImpl must not run: with no rules configured, doFilter passes the request
		// straight to the chain.
		UriRulesFilter filter = new UriRulesFilter() {
			public void doFilterImpl(ServletRequest request, ServletResponse response, FilterChain chain) {
				fail();
			}
		};
		filter.init(config(Map.of()));
		filter.doFilter(null, null, (request, response) -> passed[0] = true);
		assertTrue(passed[0]);

		// parseInt trims " 12 " to 12, falls back to the default when the name is absent and
		// throws on non-numbers. instantiateFQCN creates the named class, here an empty ArrayList.
		// It returns null when absent and throws for an unknown class.
		FilterConfig config = config(Map.of("n", " 12 ", "bad", "x", "type", "java.util.ArrayList", "nope", "no.Such"));
		assertEquals(12, FilterParamUtils.parseInt(config, "n", 3));
		assertEquals(3, FilterParamUtils.parseInt(config, "absent", 3));
		assertEquals(0, FilterParamUtils.<java.util.List<?>>instantiateFQCN(config, "type").size());
		assertNull(FilterParamUtils.instantiateFQCN(config, "absent"));
		try {
			FilterParamUtils.parseInt(config, "bad", 3);
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			FilterParamUtils.instantiateFQCN(config, "nope");
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void envIsLocal() {
		// The test run is expected to count as a local environment.
		assertTrue(Env.isLocal());
	}
}
