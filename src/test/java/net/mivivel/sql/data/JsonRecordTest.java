/*
 * Exercises JSON conversion of records. JsonRecordManager turns Sample and Tagged instances into
 * Gson objects and back, and builds arrays, id-keyed maps and per-type lookup tables.
 * JsonPublicIdCodec turns ids into public strings and back. The tests expect ids and foreign keys
 * to be written as quoted strings and a missing primitive field to be rejected. Lookup tables are
 * expected to restore keys that a Fetcher can then resolve.
 */
package net.mivivel.sql.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import net.mivivel.sql.TestDb;
import nl.milavel.rme.common.util.JsonUtils;

public class JsonRecordTest {
	/** a record with the field types that only JSON takes */
	public static class Tagged extends Record<Tagged> {
		public String[] tags;
		public Date stamp;
	}

	@Test
	public void everyFieldTypeRoundTripsThroughJson() {
		Sample sample = new Sample();
		sample.id = 7;
		sample.flag = true;
		sample.count = 3;
		sample.big = 1L << 40;
		sample.text = "Zoë";
		sample.parent = Key.create(Sample.class, 5);
		sample.color = Sample.Color.RED;

		JsonObject json = (JsonObject) JsonRecordManager.toJson(sample);
		// Members follow declaration order with id first; id and parent are quoted strings while
		// count and big stay numbers, so 1L << 40 prints as 1099511627776.
		assertEquals("{\"id\":\"7\",\"flag\":true,\"count\":3,\"big\":1099511627776,\"text\":\"Zoë\",\"parent\":\"5\",\"color\":\"RED\"}",
				json.toString());
		assertTrue(JsonRecordManager.fromJson(Sample.class, json).deepEquals(sample));

		// A JSON null foreign key reads back as a null Key, the colour "green " still gives GREEN,
		// so the name is trimmed and matched without case, and an absent id leaves 0.
		json.add("parent", JsonNull.INSTANCE);
		json.addProperty("color", "green ");
		json.remove("id");
		Sample back = JsonRecordManager.fromJson(Sample.class, json);
		assertEquals(0, back.id);
		assertEquals(null, back.parent);
		assertEquals(Sample.Color.GREEN, back.color);

		// Removing the primitive long field makes fromJson throw an IllegalStateException whose
		// cause names the field as Type.field.
		json.remove("big");
		try {
			JsonRecordManager.fromJson(Sample.class, json);
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("field: Sample.big", expected.getCause().getMessage());
		}

		Tagged tagged = new Tagged();
		tagged.id = 1;
		tagged.tags = new String[] { "a", null };
		tagged.stamp = new Date(1000);
		JsonObject tags = (JsonObject) JsonRecordManager.toJson(tagged);
		assertEquals("{\"id\":\"1\",\"tags\":[\"a\",null],\"stamp\":1000}", tags.toString());
		assertArrayEquals(tagged.tags, JsonRecordManager.fromJson(Tagged.class, tags).tags);
		assertEquals(tagged.stamp, JsonRecordManager.fromJson(Tagged.class, tags).stamp);
		// A null record maps to JsonNull instead of throwing.
		assertEquals(JsonNull.INSTANCE, JsonRecordManager.toJson((Tagged) null));
	}

	@Test
	public void collectionsAndLookupTables() {
		TestDb.register(Sample.class);
		Sample one = new Sample();
		one.id = 1;
		Sample two = new Sample();
		two.id = 2;
		two.parent = one.getKey();

		// The callback adds extra properties to each record's object; the array holds one element
		// per input record.
		assertEquals(2, JsonRecordManager.toJsonArray(Arrays.asList(two, one), (record, obj) -> obj.addProperty("x", record.id)).size());
		JsonObject map = JsonRecordManager.toJsonMap(Arrays.asList(one, two));
		assertEquals("\"1\"", map.getAsJsonObject("2").get("parent").toString());

		Fetcher fetcher = new Fetcher();
		fetcher.addAll(Arrays.asList(one, two));
		JsonObject tables = JsonRecordManager.toJsonLookupTables(fetcher);
		assertEquals(map, tables.getAsJsonObject("Sample"));
		// The tables go through a string and are parsed back, so parsing is covered too; after
		// resolve, the parent key of record 2 points at record 1.
		Fetcher back = JsonRecordManager.fromJsonLookupTables((JsonObject) JsonUtils.fromJson(tables.toString()));
		back.resolve();
		assertEquals(1, back.getEntity(two.getKey()).parent.value().id);
	}

	@Test
	public void publicIds() {
		assertEquals("42", JsonPublicIdCodec.encode(Sample.class, 42));
		assertEquals(42, JsonPublicIdCodec.decode(Sample.class, "42"));
		assertEquals(Key.create(Sample.class, 42), JsonPublicIdCodec.decodeAsKey(Sample.class, "42"));
		assertTrue(JsonPublicIdCodec.isValid(Sample.class, "42"));
		assertFalse(JsonPublicIdCodec.isValid(Sample.class, "x42"));
		try {
			JsonPublicIdCodec.decode(Sample.class, null);
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals("failed to decode key: [Sample][null]", expected.getMessage());
		}
	}
}
