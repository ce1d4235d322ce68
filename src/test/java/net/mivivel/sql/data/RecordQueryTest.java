/*
 * Tests RecordQuery, which builds SQL from appended fragments and named :parameters. The data is
 * three Build rows and one Portal that points at the last build. Queries map rows to records,
 * ordered lists, single ints, key sets or a Fetcher holding several types. Malformed SQL or
 * parameter use is expected to throw IllegalStateException, checked inside a transaction.
 */
package net.mivivel.sql.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

import net.mivivel.sql.TestDb;
import nl.syderen.rme.dao.Build;
import nl.syderen.rme.dao.Portal;

public class RecordQueryTest {
	/**
	 * Ids of the three builds in insert order; index 0 is the only "Other" build, and the portal
	 * links to index 2.
	 */
	private static int[] ids = new int[3];

	@BeforeClass
	public static void data() throws Exception {
		TestDb.register(Build.class, Portal.class);
		TestDb.reset();
		TestDb.txn(sql -> {
			for (int i = 0; i < 3; i++) {
				Build build = new Build();
				build.name = "b" + i;
				build.category = i == 0 ? "Other" : "Deployable";
				build.insert();
				ids[i] = build.id;
			}
			Portal portal = new Portal();
			portal.name = "p";
			portal.build = Key.create(Build.class, ids[2]);
			portal.insert();
			return null;
		});
	}

	/**
	 * The two withSQL fragments join into one statement using the bu alias; sorting by id
	 * descending puts ids[2] first.
	 */
	private static RecordQuery deployable() {
		return new RecordQuery().withSQL("SELECT bu.* FROM Build AS bu").withSQL(" WHERE bu.category = :category ORDER BY bu.id DESC")
				.withParam("category", "Deployable");
	}

	@Test
	public void queriesRewriteTypesAliasesAndParameters() throws Exception {
		TestDb.txn(sql -> {
			List<Build> ordered = deployable().queryOrdered(Build.class);
			assertEquals(Arrays.asList(ids[2], ids[1]), Arrays.asList(ordered.get(0).id, ordered.get(1).id));
			assertEquals("b2", deployable().queryFirstIfAny(Build.class).name);
			assertEquals(2, deployable().query(Build.class).size());

			// A list parameter expands to one placeholder per element, so two ids give IN (?,?);
			// debug shows the expanded SQL and the bound values.
			RecordQuery in = new RecordQuery().withSQL("SELECT Build.* FROM Build WHERE id IN (:ids) AND name <> :name")
					.withParam("ids", Arrays.asList(ids[0], ids[1])).withParam("name", "b1");
			assertEquals(ids[0], in.queryOrdered(Build.class).get(0).id);
			assertTrue(in.debug(), in.debug().contains("id IN (?,?) AND name <> ?") && in.debug().contains("[b1]"));
			// An empty list is accepted and matches no rows.
			RecordQuery none = new RecordQuery().withSQL("SELECT Build.* FROM Build WHERE id IN (:ids)")
					.withParam("ids", Collections.emptyList());
			assertEquals(0, none.query(Build.class).size());

			// queryInt reads a single number: three builds exist.
			assertEquals(3, new RecordQuery().withSQL("SELECT COUNT(id) FROM Build").queryInt());
			assertNull(new RecordQuery().withSQL("SELECT Build.* FROM Build WHERE id < 0").queryFirstIfAny(Build.class));
			assertEquals(new HashSet<>(Arrays.asList(Key.create(Build.class, ids[2]))),
					new RecordQuery().withSQL("SELECT build FROM Portal").queryKeys(Build.class));
			// The row callback runs once per row, and query returns the row count, here 3.
			assertEquals(3, new RecordQuery().withSQL("SELECT name FROM Build").query(row -> assertTrue(row.getString(1).startsWith("b"))));

			// Selecting both tables fills a Fetcher with one entity of each type; resolve then
			// links the portal's build key to the fetched Build.
			Fetcher fetcher = new RecordQuery().withSQL("SELECT Portal.*, Build.* FROM Portal LEFT JOIN Build ON Build.id = Portal.build")
					.query(Portal.class, Build.class);
			fetcher.resolve();
			Portal portal = fetcher.getEntities(Portal.class).iterator().next();
			assertEquals("b2", portal.build.value().name);
			assertEquals(1, fetcher.getEntities(Build.class).size());
			return null;
		});
	}

	@Test
	public void badQueriesAreRejected() throws Exception {
		// Rejected cases, in order: a parameter without a value, a value without a parameter, a
		// name repeated after trimming, clearing an unset name, a positional ?, COUNT(*), an
		// unknown table and a repeated alias.
		expectRejected(q -> q.withSQL("SELECT id FROM Build WHERE id = :id").query(Build.class));
		expectRejected(q -> q.withSQL("SELECT id FROM Build").withParam("id", 1).query(Build.class));
		expectRejected(q -> q.withParam("id", 1).withParam(" id", 2));
		expectRejected(q -> q.clearParam("id"));
		expectRejected(q -> q.withSQL("SELECT id FROM Build WHERE id = ?").query(Build.class));
		expectRejected(q -> q.withSQL("SELECT COUNT(*) FROM Build").queryInt());
		expectRejected(q -> q.withSQL("SELECT id FROM Nothing").queryInt());
		expectRejected(q -> q.withSQL("SELECT Build.* FROM Build AS bu, Portal AS bu").queryInt());
	}

	/**
	 * Each case gets its own transaction and a fresh RecordQuery, and must throw
	 * IllegalStateException.
	 */
	private static void expectRejected(Consumer<RecordQuery> query) throws Exception {
		TestDb.txn(sql -> {
			try {
				query.accept(new RecordQuery());
				fail();
			} catch (IllegalStateException expected) {
			}
			return null;
		});
	}
}
