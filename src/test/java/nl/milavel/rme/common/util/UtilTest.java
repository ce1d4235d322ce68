/*
 * Unit tests for the util package: operator comparisons and the Stream helper, which filters, maps
 * and updates objects by field name. They also cover enum lookup from loose text, text dates and
 * times, and e-mail cleaning. The rest covers nested map and set collections, Measure timing
 * output, byte helpers, Gson helpers and WebContextThreadLocal. Item and Fruit are the sample
 * types.
 */
package nl.milavel.rme.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;

public class UtilTest {
	/**
	 * Sample element for Stream; hidden is private, yet update writes it, so field access reaches
	 * non-public fields.
	 */
	public static class Item {
		public String name;
		public int size;
		private int hidden;

		Item(String name, int size) {
			this.name = name;
			this.size = size;
		}
	}

	private static List<Item> items() {
		return Arrays.asList(new Item("apple", 3), new Item("banana", 6), new Item("cherry", 9));
	}

	/**
	 * Passes only if call throws exactly type, not a subclass; the AssertionError from fail() is
	 * an Error, not an Exception, so it escapes the catch and fails the test.
	 */
	private static void expect(Class<? extends Exception> type, Runnable call) {
		try {
			call.run();
			fail();
		} catch (Exception exc) {
			assertEquals(type, exc.getClass());
		}
	}

	@Test
	public void compareOperatorsAndStreams() {
		// null ranks below any value, so null < 1 holds; LIKE takes % at the start, the end or
		// both, and null never matches.
		assertTrue(Compare.operator(null, "<", 1) && Compare.operator("a", "!=", "b") && Compare.operator(2, ">=", 2));
		assertTrue(Compare.operator("banana", "LIKE", "ba%") && Compare.operator("banana", "LIKE", "%nan%"));
		assertFalse(Compare.operator(null, "LIKE", "%a%") || Compare.operator("banana", "LIKE", "%x"));
		assertEquals(0, Compare.compareIgnoreCase("ABC", "abc"));
		assertTrue(Compare.equalsIgnoreCase("ABC", "abc") && !Compare.equalsIgnoreCase(null, "abc"));
		// Thrown for: a % in the middle, a pattern with no %, an unknown operator, an Object that
		// is not comparable, and assertEq on unequal values.
		expect(UnsupportedOperationException.class, () -> Compare.operator("abc", "LIKE", "a%b%c"));
		expect(IllegalStateException.class, () -> Compare.operator("abc", "LIKE", "abc"));
		expect(IllegalStateException.class, () -> Compare.operator(1, "~", 2));
		expect(IllegalStateException.class, () -> Compare.compare(new Object(), null));
		expect(IllegalStateException.class, () -> Compare.assertEq("a", "b"));

		// A filter string holds field, operator and value, with leading spaces trimmed. The value
		// is parsed as the given class, which must be the field's exact type. So int.class works
		// for size, while Integer.class fails further down.
		assertEquals("banana", Stream.create(items()).filter("  size > 4", int.class).filter("name LIKE %an%", String.class).toOne().name);
		assertEquals(Arrays.asList("apple", "cherry"),
				Stream.create(items()).filter(item -> item.size != 6).transform("name", String.class).toList());
		// For plain values the filter takes the operator and operand directly: only 9 exceeds 4.
		assertEquals(Arrays.asList(9), Stream.create(Arrays.asList(3, 9)).filter(">", 4).toList());
		List<Item> list = items();
		// map keys each element to its field value, so the second item maps to 6.
		assertEquals(Integer.valueOf(6), Stream.create(list).map("size", Integer.class).get(list.get(1)));
		// update with a plain value sets the field on every element; with a Map it translates the
		// current value, here apple to pear.
		List<Item> updated = Stream.create(items()).update("hidden", 5).update("name", Collections.singletonMap("apple", "pear")).toList();
		assertEquals("pear", updated.get(0).name);
		assertEquals(5, updated.get(2).hidden);
		// first returns the fallback for an empty source; toOne needs exactly one element and
		// throws NoSuchElementException for none and IllegalStateException for several.
		assertEquals("x", Stream.create(Collections.<String>emptyList()).first("x"));
		expect(NoSuchElementException.class, () -> Stream.create(Collections.emptyList()).toOne());
		expect(IllegalStateException.class, () -> Stream.create(items()).toOne());
		expect(IllegalStateException.class, () -> Stream.create(items()).filter("size ~ 4", int.class));
		expect(IllegalStateException.class, () -> Stream.create(items()).filter("size > 4", Integer.class));
		expect(IllegalStateException.class, () -> Stream.create(items()).filter(Item.class, "missing", "=", 1));
	}

	enum Fruit {
		APPLE, PEAR
	}

	@Test
	public void enumLookup() {
		// Lookup trims and ignores case, and unknown or empty text gives null or the given
		// default. The set and array forms drop null, blank and unknown entries, and a null array
		// gives an empty set. The CSV form skips empty parts between separators.
		assertEquals(Fruit.PEAR, EnumLookup.fromString(Fruit.class, " pear "));
		assertEquals(Fruit.APPLE, EnumLookup.fromString(Fruit.class, "kiwi", Fruit.APPLE));
		assertNull(EnumLookup.fromString(Fruit.class, "kiwi"));
		assertNull(EnumLookup.fromString(Fruit.class, ""));
		assertEquals(EnumSet.of(Fruit.PEAR), EnumLookup.fromStringSet(Fruit.class, Arrays.asList("pear", null, " ", "kiwi")));
		assertEquals(EnumSet.allOf(Fruit.class), EnumLookup.fromStringArray(Fruit.class, new String[] { "APPLE", "Pear" }));
		assertEquals(EnumSet.noneOf(Fruit.class), EnumLookup.fromStringArray(Fruit.class, null));
		assertEquals(EnumSet.allOf(Fruit.class), EnumLookup.fromStringCSV(Fruit.class, "apple||pear|", '|'));
		// The JSON array lists constant names in declaration order.
		assertEquals("[\"APPLE\",\"PEAR\"]", EnumLookup.toJson(Fruit.class).toString());
	}

	@Test
	public void textDatesAndTimes() {
		// Dates are yyyy-MM-dd strings handled in UTC, so results do not depend on the machine's
		// zone.
		TextDate dates = new TextDate(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		// 2000 is a leap year: a day after Feb 28 is Feb 29, a year after Feb 29 clamps to
		// 2001-02-28, and 2000 to 2001 spans 366 days. An end before the start gives a negative
		// count: 2020-03-03 back to 2020-02-29 is -3.
		assertEquals("2000-02-29", dates.addDays("2000-02-28", 1));
		assertEquals("2001-02-28", dates.addYears("2000-02-29", 1));
		assertEquals(366, dates.daysBetween("2000-01-01", "2001-01-01"));
		assertEquals(-3, dates.daysBetween("2020-03-03", "2020-02-29"));
		assertEquals("1970-01-02", dates.format(24L * 3600 * 1000));
		// snap moves a moment to an edge of its UTC day. 5000 ms goes to the day's last
		// millisecond, 86399999, or to its start, 0. -5000 lies in the previous day, whose last
		// millisecond is -1.
		assertEquals(24L * 3600 * 1000 - 1, dates.snap(new java.util.Date(5000), false).getTime());
		assertEquals(0, dates.snap(new java.util.Date(5000), true).getTime());
		assertEquals(-1, dates.snap(new java.util.Date(-5000), false).getTime());
		// Rejected: Feb 29 in a non-leap year, April 31, a year before 1900, month 13, a missing
		// day and null.
		for (String bad : new String[] { "2001-02-29", "2020-04-31", "1899-01-01", "2020-13-01", "2020-01", null }) {
			assertFalse(bad, TextDate.isValid(bad));
		}
		assertTrue(TextDate.isValid("1900-12-31") && TextDate.isValid("2000-02-29"));
		// parseDate returns the fallback for an impossible date, where verify throws.
		assertEquals("x", TextDate.parseDate("2020-02-30", "x"));
		expect(IllegalArgumentException.class, () -> TextDate.verify("2020-02-30"));

		// 01:02:03 is 3600 + 120 + 3 = 3723 seconds; fromSeconds pads each part to two digits.
		assertEquals(3723, TextTime.toSeconds("01:02:03"));
		assertEquals("01:02:03", TextTime.fromSeconds(3723));
		assertEquals("00:00:10", TextTime.addSeconds("00:00:05", 5));
		assertEquals("00:00:00", new TextTime(Calendar.getInstance(TimeZone.getTimeZone("UTC"))).format(0));
		// Hours run to 23 and minutes to 59, and all three parts are required; adding past
		// 23:59:59 throws instead of wrapping to the next day.
		assertFalse(TextTime.isValid("24:00:00") || TextTime.isValid("1:60:00") || TextTime.isValid("1:2"));
		assertEquals("x", TextTime.parseTime("1:2", "x"));
		expect(IllegalStateException.class, () -> TextTime.addSeconds("23:59:59", 1));
	}

	@Test
	public void emailSanitizer() {
		// The accent is stripped, the parentheses dropped, runs of dots collapsed and leading or
		// trailing dots and spaces removed; for Gmail the plus sign is also dropped while the text
		// after it stays.
		assertEquals("Jose.a@example.com", EmailSanitizer.sanitizeEmail("..José..(a)...@ example.com "));
		assertEquals("o'neilx@gmail.com", EmailSanitizer.sanitizeGmail("o'neil+x@gmail.com"));
		// Two @ signs, or a local part left empty after cleaning, are rejected.
		expect(IllegalArgumentException.class, () -> EmailSanitizer.sanitizeEmail("a@b@c"));
		expect(IllegalArgumentException.class, () -> EmailSanitizer.sanitizeEmail("()@example.com"));
	}

	@Test
	public void collections() {
		// MapMap nests group, key and value. A key stored with null reads as null, not as the
		// default, which applies only when the key is absent. Removing a group's last key drops
		// the group, so keys then returns null.
		MapMap<String, String, Integer> mapMap = new MapMap<>();
		mapMap.put("g", "a", 1);
		mapMap.put("g", "b", null);
		assertEquals(Integer.valueOf(1), mapMap.get("g", "a"));
		assertNull(mapMap.get("g", "b", 7));
		assertEquals(Integer.valueOf(7), mapMap.get("x", "b", 7));
		int count = 0;
		for (MapMap.MapMapEntry<String, String, Integer> entry : mapMap.entries()) {
			count += entry.getGroup().equals("g") ? 1 : 0;
		}
		assertEquals(2, count);
		mapMap.remove("g", "a");
		mapMap.remove("g", "b");
		assertFalse(mapMap.containsGroup("g"));
		assertNull(mapMap.keys("g"));

		// add and remove return whether anything changed; transpose swaps keys and values, so
		// value 1 maps back to {a, b}.
		MapSet<String, Integer> mapSet = new MapSet<>();
		assertTrue(mapSet.add("a", 1) && mapSet.add("b", 1) && !mapSet.add("a", 1));
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), mapSet.transpose().currentChild(1));
		assertTrue(mapSet.remove("a", 1) && !mapSet.keys().contains("a"));

		// MapList keeps duplicates, each remove takes out one occurrence, and the list is dropped
		// once empty.
		MapList<String, Integer> mapList = new MapList<>();
		mapList.add("a", 1);
		mapList.add("a", 1);
		assertEquals(Arrays.asList(1, 1), mapList.currentChild("a"));
		mapList.remove("a", 1);
		assertTrue(mapList.remove("a", 1) && mapList.currentChild("a") == null && !mapList.contains("a", 1));

		MapMapSet<String, String, Integer> mapMapSet = new MapMapSet<>();
		assertTrue(mapMapSet.add("g", "k", 1) && !mapMapSet.add("g", "k", 1));
		assertTrue(mapMapSet.contains("g", "k", 1) && !mapMapSet.remove("g", "k", 2));
		assertTrue(mapMapSet.remove("g", "k", 1) && !mapMapSet.containsGroup("g"));

		Set<Integer> older = new HashSet<>(Arrays.asList(1, 2));
		Set<Integer> newer = new HashSet<>(Arrays.asList(2, 3));
		// The change set splits the values into added {3}, retained {2} and removed {1}; orderBy
		// returns the items sorted by the given comparator.
		SetOperations.ChangeSet<Integer> changes = SetOperations.createChangeSet(older, newer);
		assertEquals(Arrays.asList(Set.of(3), Set.of(2), Set.of(1)), Arrays.asList(changes.added, changes.retained, changes.removed));
		assertEquals(Arrays.asList(3, 2, 1), new ArrayList<>(SetOperations.orderBy(Arrays.asList(1, 3, 2), Collections.reverseOrder())));

		// The wrapper hands out the same iterator, so after one loop a new iterator() is already
		// exhausted.
		Iterable<Integer> once = IterUtils.iterable(Arrays.asList(1, 2).iterator());
		for (Integer i : once) {
			assertTrue(i > 0);
		}
		assertFalse(once.iterator().hasNext());
	}

	@Test
	public void measurePrintsDurations() {
		// System.out is swapped for a buffer and restored in finally, because Measure prints to
		// it.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			for (int i = 0; i < 2; i++) {
				try (Measure m = Measure.tryWith("step")) {
					SysUtils.sleep(1);
				}
			}
			// The two prints together yield exactly two lines, one for step and one for totals, so
			// the collected timings are not printed twice.
			Measure.print();
			Measure.print();
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.startsWith("DEBUG step: 2x sum=") && text.contains(", min/avg/max: "));
		assertTrue(text, text.contains("DEBUG totals: 2x sum=") && text.split("\n").length == 2);
	}

	@Test
	public void sysUtils() {
		// split at 1 gives the bytes before and from that index; indexOf returns where a sub-array
		// starts, or -1.
		byte[] joined = SysUtils.join(new byte[] { 1 }, new byte[] { 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, joined);
		assertArrayEquals(new byte[] { 2, 3 }, SysUtils.split(joined, 1)[1]);
		assertEquals(1, SysUtils.indexOf(joined, new byte[] { 2, 3 }));
		assertEquals(-1, SysUtils.indexOf(joined, new byte[] { 3, 2 }));
		// 12 random bits need 2 bytes, rounding 1.5 up.
		assertEquals(2, SysUtils.randomBits(12).length);
		assertTrue(SysUtils.sleep(1));
	}

	@Test
	public void jsonUtils() {
		Map<String, String> map = new HashMap<>();
		map.put("a", "<&>");
		map.put("b", null);
		// Null map values become JSON nulls. toJson pretty-prints with a two-space indent and
		// leaves <&> unescaped. toJson(null) gives the text null, and fromJson(null) gives null.
		JsonObject json = JsonUtils.createJsonObjectFromMap(map);
		assertEquals("{\n  \"a\": \"<&>\",\n  \"b\": null\n}", JsonUtils.toJson(json));
		assertEquals(json, JsonUtils.fromJson(JsonUtils.toJson(json)));
		assertEquals("null", JsonUtils.toJson(null));
		assertNull(JsonUtils.fromJson(null));
		// getAsString yields null for a JSON null, and getAsJsonObject yields null when the member
		// is not an object.
		assertEquals("<&>", JsonUtils.getAsString(json, "a"));
		assertNull(JsonUtils.getAsString(json, "b"));
		json.add("o", new JsonObject());
		assertEquals(new JsonObject(), JsonUtils.getAsJsonObject(json, "o"));
		assertNull(JsonUtils.getAsJsonObject(json, "a"));
	}

	@Test
	public void webContextThreadLocal() throws Exception {
		final List<Integer> destroyed = new ArrayList<>();
		// initialValue supplies 1 on a thread's first get; onDestroy receives each discarded
		// thread value.
		final WebContextThreadLocal<Integer> local = new WebContextThreadLocal<Integer>() {
			@Override
			protected Integer initialValue() {
				return 1;
			}

			@Override
			protected void onDestroy(Thread t, Integer value) {
				destroyed.add(value);
			}
		};
		assertEquals(Integer.valueOf(1), local.get());
		local.set(2);
		// The other thread sets 3 and ends. gc destroys only the values of finished threads and
		// keeps this thread's 2. destroy then discards the rest, after which get and destroy both
		// throw.
		Thread other = new Thread(() -> local.set(3));
		other.start();
		other.join();
		local.gc();
		assertEquals(Arrays.asList(3), destroyed);
		assertEquals(Integer.valueOf(2), local.get());
		local.destroy();
		assertEquals(Arrays.asList(3, 2), destroyed);
		expect(IllegalStateException.class, local::get);
		expect(IllegalStateException.class, local::destroy);
	}
}
