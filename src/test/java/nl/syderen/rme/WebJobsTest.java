/*
 * Integration tests against one embedded webapp, created before the class's tests and stopped
 * after them, so records inserted by one test stay visible to the others. Each test drives the app
 * over HTTP through the helper and checks statuses and JSON bodies. One test also reads the
 * database server's connection counter directly to see which requests open a connection.
 */
package nl.syderen.rme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.mivivel.sql.TestDb;

public class WebJobsTest {
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.server.stop();
	}

	/**
	 * Gathers the named property of each array element as a string, in array order; a non-array,
	 * non-object element or a missing property throws.
	 */
	private static List<String> values(JsonElement array, String property) {
		List<String> values = new ArrayList<>();
		for (JsonElement elem : (JsonArray) array) {
			values.add(((JsonObject) elem).get(property).getAsString());
		}
		return values;
	}

	@Test
	public void buildsAndPortalsListNewestFirst() throws Exception {
		String b1 = app.put("build", "{'name':'b1','category':'Web','moment':1,'suitecrm_layout_json':'{}'}");
		String b2 = app.put("build", "{'name':'b2','category':'Other','moment':2}");
		String b3 = app.put("build", "{'name':'b3','category':'Web','moment':3}");
		String p1 = app.put("portal", "{'name':'p1','build':'" + b1 + "'}");
		String p2 = app.put("portal", "{'name':'p2','build':'" + b1 + "'}");
		String p3 = app.put("portal", "{'name':'p3','build':'" + b3 + "'}");

		JsonElement all = app.json("GET", "/build/all", null, 200);
		assertEquals(Arrays.asList(b3, b2, b1), values(all, "id"));
		// Counts follow newest-first order: b3 has p3 (1), b2 has none (0), b1 has p1 and p2 (2).
		assertEquals(Arrays.asList("1", "0", "2"), values(all, "portal_usage_count"));
		// Index 2 is b1, the only build stored with a layout, yet the listing answers JSON null
		// for that field.
		assertEquals(JsonNull.INSTANCE, ((JsonArray) all).get(2).getAsJsonObject().get("suitecrm_layout_json"));

		assertEquals(Arrays.asList(b3, b1), values(app.json("GET", "/build/byCategory/Web", null, 200), "id"));

		JsonElement portals = app.json("GET", "/portal/all", null, 200);
		assertEquals(Arrays.asList(p3, p2, p1), values(portals, "id"));
		// A portal's build property holds the referenced build's id.
		assertEquals(Arrays.asList(b3, b1, b1), values(portals, "build"));
	}

	@Test
	public void crudInsertsSelectsUpdatesAndDeletes() throws Exception {
		JsonObject stored = (JsonObject) app.json("PUT", "/crud/portal", "{'name':'Zoë 😀','style_url':'s.css'}", 200);
		String id = stored.get("id").getAsString();
		assertEquals(stored, app.json("GET", "/crud/portal/" + id, null, 200));
		assertEquals("Zoë 😀", stored.get("name").getAsString());

		stored.addProperty("name", "renamed");
		assertEquals(stored, app.json("POST", "/crud/portal/" + id, stored.toString(), 200));
		// A body id that differs from the path id is rejected with 400, and an unknown path id
		// gives 404; the next line confirms neither call changed the record.
		app.json("POST", "/crud/portal/" + id, "{'id':'12345','name':'other'}", 400);
		app.json("POST", "/crud/portal/12345", "{'id':'12345','name':'other'}", 404);
		assertEquals("renamed", app.json("GET", "/crud/portal/" + id, null, 200).getAsJsonObject().get("name").getAsString());

		assertEquals(new JsonPrimitive(true), app.json("DELETE", "/crud/portal/" + id, null, 200));
		// The second delete answers false since no row remained, and a missing record then reads
		// as JSON null with status 200.
		assertEquals(new JsonPrimitive(false), app.json("DELETE", "/crud/portal/" + id, null, 200));
		assertEquals(JsonNull.INSTANCE, app.json("GET", "/crud/portal/" + id, null, 200));
		app.json("GET", "/crud/nothing/1", null, 400);
		app.json("PUT", "/crud/portal", "[1,", 500);
	}

	/**
	 * Column 2 of the status row is the server's running count of connection attempts.
	 */
	private static long connections(Statement stmt) throws Exception {
		try (ResultSet result = stmt.executeQuery("SHOW GLOBAL STATUS LIKE 'Connections'")) {
			result.next();
			return result.getLong(2);
		}
	}

	@Test
	public void onlyRequestsInTheUriRulesGetAConnection() throws Exception {
		try (Connection conn = TestDb.connect(); Statement stmt = conn.createStatement()) {
			long before = connections(stmt);
			// Taken after this test's own connection is open, so any rise comes from the app: a
			// path outside the rules adds none, a /crud request exactly one.
			app.json("GET", "/other", null, 404);
			assertEquals(before, connections(stmt));
			app.json("GET", "/crud/build/1", null, 200);
			assertEquals(before + 1, connections(stmt));
		}

		boolean registered = false;
		for (EventListener listener : app.context.getEventListeners()) {
			registered |= listener instanceof SessionListener;
		}
		assertTrue(registered);
	}
}
