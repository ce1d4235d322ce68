/*
 * Runs records against the test database through TestDb.txn. It covers insert, update, save,
 * delete and key lookups, the round trip of every Sample column, and the validate and event hooks
 * under RecordManager.Config. It also checks the rules for zero or missing ids and rollback when a
 * transaction body throws. Each test starts from a freshly created Sample table, and queries
 * outside a transaction are expected to fail.
 */
package net.mivivel.sql.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.mivivel.sql.TestDb;
import nl.syderen.rme.dao.Build;

public class RecordPersistenceTest {
	@BeforeClass
	public static void domain() {
		TestDb.register(Build.class, Sample.class);
	}

	@Before
	public void reset() throws Exception {
		TestDb.reset(Sample.TABLE);
	}

	@Test
	public void insertUpdateDeleteSaveAndSelectByKey() throws Exception {
		// The id is returned out of the transaction so a second transaction can read the committed
		// row.
		final int id = TestDb.txn(sql -> {
			Build build = new Build();
			build.name = "first";
			build.moment = 5;
			build.insert();
			assertTrue(build.id > 0);

			build.name = "second";
			build.update();
			Key<Build> key = Key.create(Build.class, build.id);
			assertEquals("second", key.select().name);
			// ensure loads the row and leaves the key resolved, as the next assertion checks.
			assertEquals("second", Key.create(Build.class, build.id).ensure().name);
			assertTrue(key.isResolved());

			Build saved = new Build();
			// save on a record without an id inserts it; the second save, with the id now set,
			// updates the same row.
			saved.save();
			saved.name = "saved";
			saved.save();
			assertEquals("saved", saved.getKey().select().name);

			saved.delete();
			assertNull(Key.create(Build.class, saved.id).selectOrNull());
			return build.id;
		});
		// committed by the transaction
		assertEquals(5, (long) TestDb.txn(sql -> Key.create(Build.class, id).select().moment));
	}

	@Test
	public void everyFieldTypeRoundTrips() throws Exception {
		TestDb.txn(sql -> {
			Sample parent = new Sample();
			parent.insert();
			Sample sample = new Sample();
			sample.flag = true;
			sample.count = -7;
			sample.big = 1L << 40;
			sample.text = "Zoë 😀";
			sample.parent = parent.getKey();
			sample.color = Sample.Color.GREEN;
			sample.insert();
			// Only onInserted fired, so events holds a single entry.
			assertEquals("inserted;", sample.events);

			Sample loaded = sample.getKey().select();
			assertTrue(loaded.toDetailedString(), loaded.deepEquals(sample));
			// A loaded foreign key is not resolved; only its id comes from the row.
			assertEquals(false, loaded.parent.isResolved());

			// Setting the nullable parent and color to null stores NULL, which reads back as null.
			loaded.parent = null;
			loaded.color = null;
			loaded.update();
			Sample cleared = loaded.getKey().select();
			assertNull(cleared.parent);
			assertNull(cleared.color);
			return null;
		});
	}

	@Test
	public void hooksFollowTheConfig() throws Exception {
		TestDb.txn(sql -> {
			Sample sample = new Sample();
			sample.text = "invalid";
			// validate rejects the text "invalid", and the failed insert leaves id at 0.
			try {
				sample.insert();
				fail();
			} catch (IllegalStateException expected) {
			}
			assertEquals(0, sample.id);

			RecordManager.Config config = RecordManager.getThreadLocalConfig();
			// With validation and handlers switched off, the invalid record is stored and no event
			// is appended; pop turns both back on.
			config.push();
			config.validateOnStore = false;
			config.callEventHandlers = false;
			sample.insert();
			config.pop();
			assertEquals("", sample.events);
			assertTrue(config.validateOnStore && config.callEventHandlers);

			sample.text = "valid";
			sample.update();
			sample.delete();
			// onUpdated receives the previous row, hence "from invalid".
			assertEquals("updated from invalid;deleted;", sample.events);
			return null;
		});
	}

	@Test
	public void zeroIdsAndMissingRows() throws Exception {
		// Key.create maps id 0 to null, while the Key constructor with 0, hashCode and equals on
		// an unsaved record, and select on a negative id all throw IllegalStateException.
		assertNull(Key.create(Build.class, 0));
		Build unsaved = new Build();
		assertEquals("Build[0]", unsaved.toString());
		for (Runnable call : new Runnable[] { () -> new Key<>(Build.class, 0), unsaved::hashCode,
				() -> unsaved.equals(null), () -> Key.create(Build.class, -1).select() }) {
			try {
				call.run();
				fail();
			} catch (IllegalStateException expected) {
			}
		}
		try {
			unsaved.getKey();
			fail();
		} catch (NoSuchElementException expected) {
		}

		TestDb.txn(sql -> {
			try {
				Key.create(Build.class, 99).select();
				fail();
			} catch (NoSuchElementException expected) {
			}
			Build missing = new Build();
			missing.id = 99;
			try {
				// Updating an id that has no row throws NoSuchElementException, and inserting a
				// record that already has an id throws IllegalStateException.
				missing.update();
				fail();
			} catch (NoSuchElementException expected) {
			}
			try {
				missing.insert();
				fail();
			} catch (IllegalStateException expected) {
			}
			return null;
		});
	}

	@Test
	public void failedTransactionRollsBack() throws Exception {
		try {
			TestDb.txn(sql -> {
				new Build().insert();
				throw new IllegalStateException("abort");
			});
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("abort", expected.getMessage());
		}
		// The Build inserted before the exception is gone afterwards, and queryAll outside a
		// transaction throws.
		assertEquals(0, (int) TestDb.txn(sql -> JdbcRecordManager.queryAll(Build.class).size()));
		try {
			JdbcRecordManager.queryAll(Build.class);
			fail();
		} catch (IllegalStateException outsideTxn) {
		}
	}

}
