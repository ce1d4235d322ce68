package nl.syderen.rme;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import net.mivivel.sql.TestDb;
import nl.milavel.rme.common.util.JsonUtils;

/**
 * Test helper: the webapp of src/main/webapp, with its web.xml and jetty-env.xml as mvn jetty:run
 * reads them, in an embedded Jetty on loopback, on a fresh test database.
 */
public class WebApp {
	public final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	public final WebAppContext context = new WebAppContext("src/main/webapp", "/");
	private final HttpClient client = HttpClient.newHttpClient();

	public WebApp() throws Exception {
		TestDb.reset();
		System.setProperty("db.url", TestDb.SERVER + TestDb.NAME);
		context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	public HttpResponse<String> call(String method, String path, String body) throws Exception {
		int port = ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** calls and checks the status; answers the JSON, or null for an error page */
	public JsonElement json(String method, String path, String body, int status) throws Exception {
		HttpResponse<String> response = call(method, path, body);
		assertEquals(method + " " + path + ": " + response.body(), status, response.statusCode());
		return status == 200 ? JsonUtils.fromJson(response.body()) : null;
	}

	/** inserts a record through /crud and answers its id */
	public String put(String type, String json) throws Exception {
		return json("PUT", "/crud/" + type, json, 200).getAsJsonObject().get("id").getAsString();
	}
}
