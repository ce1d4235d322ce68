package nl.syderen.rme;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import nl.milavel.rme.common.Hash;
import nl.milavel.rme.common.util.JsonUtils;
import nl.milavel.rme.common.util.Text;

/**
 * Client of a SuiteCRM server's REST API (v4_1 rest.php). Settings: the system properties
 * suitecrm.url (the rest.php address), suitecrm.user and suitecrm.password.
 */
public class SuiteCRM {
	/**
	 * Logs in, then lists the products of the category.
	 * @return the get_entry_list answer
	 */
	public static JsonObject getTeamModel(String categoryUUID) {
		final JsonObject userAuth = new JsonObject();
		userAuth.addProperty("user_name", System.getProperty("suitecrm.user"));
		final byte[] password = Text.utf8(System.getProperty("suitecrm.password"));
		userAuth.addProperty("password", Text.toHex(Hash.hash(password, 0, password.length, "MD5")));
		final JsonObject login = new JsonObject();
		login.add("user_auth", userAuth);
		login.addProperty("application_name", "manui");
		login.add("name_value_list", new JsonArray());
		final String session = call("login", login).get("id").getAsString();

		final JsonObject list = new JsonObject();
		list.addProperty("session", session);
		list.addProperty("module_name", "AOS_Products");
		list.addProperty("query", "aos_products.aos_product_category_id = '" + categoryUUID + "'");
		list.addProperty("order_by", "name");
		list.addProperty("offset", 0);
		list.add("select_fields", new JsonArray());
		list.add("link_name_to_fields_array", new JsonArray());
		list.addProperty("max_results", 1000);
		list.addProperty("deleted", 0);
		return call("get_entry_list", list);
	}

	/**
	 * @throws IllegalStateException when the server answers with an error, such as a failed login
	 */
	private static JsonObject call(String method, JsonObject restData) {
		try {
			final HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("suitecrm.url")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			final String form = "method=" + method + "&input_type=JSON&response_type=JSON&rest_data="
					+ URLEncoder.encode(restData.toString(), "UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(Text.utf8(form));
			}
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				Hash.copy(in, body);
			}
			final JsonObject answer = JsonUtils.fromJson(new String(body.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
			// SuiteCRM answers an error as an object with its number, name and description
			if (answer.has("number")) {
				throw new IllegalStateException("SuiteCRM " + method + " failed: " + JsonUtils.getAsString(answer, "description"));
			}
			return answer;
		} catch (IOException exc) {
			throw new IllegalStateException(exc);
		}
	}
}
