/*
 * Subclasses supply public handlers that take (JsonElement, request, response) and return a
 * JsonElement. service builds the handler's name from the HTTP method and the path, finds it by
 * reflection through findMethod, reads and parses the whole body, invokes the handler, and writes
 * its result. When the handler throws, service turns the exception into an error status and then
 * rethrows it.
 */
package nl.syderen.rme.utility;

import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.milavel.rme.common.Hash;
import nl.milavel.rme.common.util.JsonUtils;
import nl.milavel.rme.common.util.Text;

/**
 * Calls the subclass method <tt>do&lt;Method&gt;&lt;FirstSegment&gt;</tt> where it exists (GET /all
 * gives doGetAll), else <tt>do&lt;Method&gt;</tt>, with the JSON body, and answers its JsonElement as
 * JSON. NoSuchElementException answers 404, IllegalStateException 400, any other failure 500.
 */
public abstract class JsonServlet extends HttpServlet {
	/**
	 * Runs first on every request, before dispatch, even when no handler exists and a 405 follows.
	 */
	protected void onBeforeService(HttpServletRequest req, HttpServletResponse resp) {
	}

	/**
	 * @return the non-empty path segments after the servlet's mapping, e.g. {"byCategory", "X"}
	 */
	protected String[] getPath(HttpServletRequest req) {
		List<String> segments = new ArrayList<>();
		String pathInfo = req.getPathInfo();
		if (pathInfo != null) {
			for (String segment : pathInfo.split("/")) {
				if (!segment.isEmpty()) {
					segments.add(segment);
				}
			}
		}
		return segments.toArray(new String[segments.size()]);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		onBeforeService(req, resp);

		// GET becomes doGet; a first segment "all" then tries doGetAll before falling back to
		// doGet.
		String prefix = "do" + Text.capitalize(req.getMethod().toLowerCase());
		String[] path = getPath(req);
		Method method = null;
		if (path.length > 0) {
			method = findMethod(prefix + Text.capitalize(path[0]));
		}
		if (method == null) {
			// On this fallback the first segment stays in getPath for the handler to read, for
			// example as an id.
			method = findMethod(prefix);
		}
		if (method == null) {
			// The body is not read when nothing handles the method.
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Hash.copy(req.getInputStream(), body);
		// A blank body becomes null before parsing.
		JsonElement elem = JsonUtils.fromJson(Text.trimToNull(new String(body.toByteArray(), StandardCharsets.UTF_8)));

		JsonElement result;
		try {
			result = (JsonElement) method.invoke(this, elem, req, resp);
		} catch (InvocationTargetException exc) {
			Throwable cause = exc.getCause();
			if (cause instanceof NoSuchElementException) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, cause.getMessage());
			} else if (cause instanceof IllegalStateException) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, cause.getMessage());
			} else {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause));
			}
			// rethrown after the answer, so that a surrounding transaction rolls back
			throw new ServletException(cause);
		} catch (IllegalAccessException exc) {
			throw new ServletException(exc);
		}

		// Reached only when the handler returned; the whole result is serialized in one write.
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(JsonUtils.toJson(result));
	}

	private Method findMethod(String name) {
		try {
			// getMethod finds only public methods, inherited ones included, so a handler must be
			// public and take exactly these three parameter types.
			return getClass().getMethod(name, JsonElement.class, HttpServletRequest.class, HttpServletResponse.class);
		} catch (NoSuchMethodException exc) {
			return null;
		}
	}
}
