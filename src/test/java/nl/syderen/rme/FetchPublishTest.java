/*
 * End-to-end test of the web application against a local Python server process. That process
 * serves CRM data from a temporary copy of stubs/suitecrm-data.json. The server address and login
 * are passed as system properties set before WebApp is constructed. The tests fetch builds from
 * team models and publish a portal into the STAGING folder. They also check that a failed publish
 * rolls back its row change and that a wrong CRM password is refused. stop ends the web server and
 * the process and deletes the temporary file.
 */
package nl.syderen.rme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nl.milavel.rme.common.Hash;

/**
 * Fetching a build and publishing a portal against the SuiteCRM stand-in; ssh and scp are "true",
 * so nothing is uploaded
 */
public class FetchPublishTest {
	/**
	 * Builds and portals are written here; tests read generated files from build-<id>/app and
	 * portal-<id>/app under it.
	 */
	private static final File STAGING = new File("C:/Users/builder/work/project/apache-www/manui-cdn");
	private static Process suitecrm;
	private static Path data;
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// A temporary copy lets the tests edit the data without changing the file under stubs.
		data = Files.createTempFile("suitecrm", ".json");
		Files.copy(Paths.get("stubs/suitecrm-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
		int port;
		// Port 0 makes the OS pick a free port, and the socket is closed before the Python server
		// binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		suitecrm = new ProcessBuilder("python3", "stubs/suitecrm.py", "--port", String.valueOf(port), "--data", data.toString(),
				"--user", "admin", "--password", "secret").redirectErrorStream(true).start();
		// Blocks until the process prints its first line, taken here as the sign that it is
		// listening.
		new BufferedReader(new InputStreamReader(suitecrm.getInputStream())).readLine();

		System.setProperty("suitecrm.url", "http://127.0.0.1:" + port + "/service/v4_1/rest.php");
		System.setProperty("suitecrm.user", "admin");
		System.setProperty("suitecrm.password", "secret");
		// The command true succeeds without doing anything, so upload steps report success.
		System.setProperty("cdn.sshPath", "true");
		System.setProperty("cdn.scpPath", "true");
		app = new WebApp();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.server.stop();
		suitecrm.destroy();
		Files.delete(data);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the first Deployable build, fetching from the CRM once if none exists yet, then
	 * loads its full row through /crud/build/<id>.
	 */
	private static JsonObject newestDeployableBuild() throws Exception {
		JsonArray builds = (JsonArray) app.json("GET", "/build/byCategory/Deployable", null, 200);
		if (builds.size() == 0) {
			app.json("GET", "/build/fetch", null, 200);
			builds = (JsonArray) app.json("GET", "/build/byCategory/Deployable", null, 200);
		}
		return (JsonObject) app.json("GET", "/crud/build/" + builds.get(0).getAsJsonObject().get("id").getAsString(), null, 200);
	}

	@Test
	public void fetchMakesABuildForEachNewTeamModel() throws Exception {
		for (int i = 0; i < 2; i++) {
			// a team model that no build has yet
			Files.write(data, read(data.toFile()).replace("Report a fault", "Report a fault " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
			assertEquals(new JsonPrimitive(true), app.json("GET", "/build/fetch", null, 200));
			assertEquals(new JsonPrimitive(false), app.json("GET", "/build/fetch", null, 200));
		}

		JsonObject build = newestDeployableBuild();
		String id = build.get("id").getAsString();
		String model = build.get("suitecrm_layout_json").getAsString();
		assertEquals("Build " + id, build.get("name").getAsString());
		// The stored sha1 is the hex SHA-1 of the layout JSON, and the layout must include the
		// intake form and leave out the internal checklist.
		assertEquals(Hash.utf8sha1hex(model), build.get("suitecrm_layout_sha1").getAsString());
		assertTrue(model, model.contains("Intake form") && !model.contains("Internal checklist"));

		// file_root is the build folder, the parent of app; both sides are canonicalised so
		// different spellings of the same path compare equal.
		File folder = new File(STAGING, "build-" + id + "/app");
		assertEquals(new File(build.get("file_root").getAsString()).getCanonicalFile(), folder.getParentFile().getCanonicalFile());
		// The model is embedded as a JavaScript variable, and form.html loads that script from the
		// build's http_root with no stylesheet link.
		assertTrue(read(new File(folder, "manui-context-build.js")).contains("var MANUI_MODEL = " + model + ";"));
		String form = read(new File(folder, "form.html"));
		assertTrue(form, form.contains(build.get("http_root").getAsString() + "/app/manui-context-build.js") && !form.contains("stylesheet"));
	}

	@Test
	public void publishWritesThePortalFolderAndRow() throws Exception {
		JsonObject build = newestDeployableBuild();
		String buildId = build.get("id").getAsString();
		// app.put creates the row and returns its id, which then identifies the portal in the
		// publish request.
		String portal = app.put("portal", "{'name':'acme','style_url':'s.css'}");
		String json = "{'id':'" + portal + "','name':'acme','build':'" + buildId + "','style_url':'https://acme.example/s.css'}";
		assertEquals(new JsonPrimitive(true), app.json("POST", "/portal/publish", json, 200));

		JsonObject row = (JsonObject) app.json("GET", "/crud/portal/" + portal, null, 200);
		assertEquals(buildId, row.get("build").getAsString());
		String httpRoot = row.get("http_root").getAsString();
		// Publishing stores the build on the portal row and an http_root ending in
		// /manui-cdn/portal-<id>.
		assertTrue(httpRoot.endsWith("/manui-cdn/portal-" + portal));

		File folder = new File(STAGING, "portal-" + portal + "/app");
		assertTrue(read(new File(folder, "manui-context-build.js")).contains("Intake form"));
		// The second line of the portal context script sets MANUI_PORTAL_ID to the portal name.
		assertEquals("var MANUI_PORTAL_ID = 'acme';", read(new File(folder, "manui-context-portal.js")).trim().split("\n")[1]);
		String page = read(new File(folder, "import.html"));
		assertTrue(page, page.contains(httpRoot + "/app/form.html") && page.contains(build.get("http_root").getAsString() + "/app/"));
		String form = read(new File(folder, "form.html"));
		// style_url becomes a stylesheet link; publishing again with null removes the link and
		// leaves no "[[" text behind.
		assertTrue(form, form.contains("<link rel=\"stylesheet\" href=\"https://acme.example/s.css\">"));

		app.json("POST", "/portal/publish", json.replace("'https://acme.example/s.css'", "null"), 200);
		form = read(new File(folder, "form.html"));
		assertFalse(form, form.contains("stylesheet") || form.contains("[["));
	}

	@Test
	public void aFailedRequestRollsBackItsTransaction() throws Exception {
		// file_root names a folder that does not exist, so the copy step of publish fails.
		String build = app.put("build", "{'name':'b','moment':1,'file_root':'/no/such/folder'}");
		String portal = app.put("portal", "{'name':'p'}");
		// publish updates the portal row, then fails to copy the build's folder
		app.json("POST", "/portal/publish", "{'id':'" + portal + "','name':'p','build':'" + build + "'}", 400);
		JsonElement row = app.json("GET", "/crud/portal/" + portal, null, 200);
		assertEquals(JsonNull.INSTANCE, row.getAsJsonObject().get("build"));

		// a failed upload fails the publish too
		String deployable = newestDeployableBuild().get("id").getAsString();
		// scpPath is a static field; false makes the upload fail, and finally restores true so
		// later tests are unaffected.
		BuildService.scpPath = "false";
		try {
			app.json("POST", "/portal/publish", "{'id':'" + portal + "','name':'p','build':'" + deployable + "'}", 400);
		} finally {
			BuildService.scpPath = "true";
		}
		row = app.json("GET", "/crud/portal/" + portal, null, 200);
		assertEquals(JsonNull.INSTANCE, row.getAsJsonObject().get("build"));
	}

	@Test
	public void aWrongSuiteCrmPasswordIsRefused() {
		// The wrong password makes login throw IllegalStateException; finally restores the right
		// one for the other tests.
		System.setProperty("suitecrm.password", "wrong");
		try {
			SuiteCRM.getTeamModel("70662b81-ea25-82c5-b889-56543b0a5987");
			fail();
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("SuiteCRM login failed"));
		} finally {
			System.setProperty("suitecrm.password", "secret");
		}
	}
}
