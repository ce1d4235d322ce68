package nl.milavel.rme.common.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Easy Json conversions.
 */
public class JsonUtils {

	/**
	 * JsonElement to String.
	 * @param elem The JsonElement
	 * @return Json String
	 */
	public static String toJson(JsonElement elem) {
		// A null element is rendered as the literal text null.
		if (elem == null) {
			return "null";
		}

		// Pretty-printed; HTML characters such as '<' and '&' are written as-is rather than
		// escaped.
		return (new GsonBuilder())
				.serializeNulls()
				.setPrettyPrinting()
				.disableHtmlEscaping()
				.create()
				.toJson(elem);
	}

	/**
	 * String to JsonElement.
	 * @param elem Json String
	 * @return The JsonElement
	 */
	public static JsonElement fromJson(String elem) {
		// Null maps to null; malformed text throws from the Gson parser.
		if (elem == null) {
			return null;
		}
		return (new JsonParser()).parse(elem);
	}

	/**
	 * Create a JsonObject from Map.
	 * @param map The Map
	 * @return A JsonObject
	 */
	public static JsonObject createJsonObjectFromMap(Map<String,String> map) {
		JsonObject obj = new JsonObject();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Null values become explicit JSON null, so the key is kept rather than omitted.
			if (entry.getValue() == null) {
				obj.add(entry.getKey(), JsonNull.INSTANCE);
			}
			else {
				obj.addProperty(entry.getKey(), entry.getValue());
			}
		}
		return obj;
	}

	/**
	 * Get JsonElement content as String, if any.
	 * @param json The JsonObject
	 * @param prop The Property
	 * @return String value, or <b>null</b>
	 */
	public static final String getAsString(JsonObject json, String prop) {
		JsonElement elem = json.get(prop);

		// A missing property and an explicit null both give null, so callers cannot tell them
		// apart.
		if (elem == null) {
			return null;
		}

		if (elem == JsonNull.INSTANCE) {
			return null;
		}

		// Numbers and booleans come back as text, e.g. 5 gives "5".
		if (elem instanceof JsonPrimitive) {
			return elem.getAsString();
		}

		// not a primitive: an array or object
		return null;
	}

	/**
	 * Get JsonElement object as JsonObject, if any.
	 * @param json The JsonObject
	 * @param prop The Property
	 * @return JsonObject value, or <b>null</b>
	 */
	public static final JsonObject getAsJsonObject(JsonObject json, String prop) {
		JsonElement elem = json.get(prop);

		// As with getAsString, missing, null and non-object values all give null.
		if (elem == null) {
			return null;
		}

		if (elem == JsonNull.INSTANCE) {
			return null;
		}

		if (elem instanceof JsonObject) {
			return elem.getAsJsonObject();
		}

		// not an object: a primitive or array
		return null;
	}
}
