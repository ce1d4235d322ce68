/*
 * Builds three Sample records whose parent keys point at nothing (id 0), at a held record, and at
 * an absent id 42. It then checks that resolve() links the keys, flags the absent one as missing,
 * and hands the fetcher to the registered domain. Finally it adds the missing record and
 * re-resolves that key.
 */
package net.mivivel.sql.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Test;

import net.mivivel.sql.TestDb;

public class FetcherTest {
	private static Sample sample(int id, int parentId) {
		Sample sample = new Sample();
		sample.id = id;
		sample.parent = Key.create(Sample.class, parentId);
		return sample;
	}

	@Test
	public void keysResolveAgainstHeldRecordsThenDomainsResolveInbound() {
		// The domain is registered with no types, so only its INBOUND recording matters here; the
		// later assertion expects INBOUND to hold exactly this fetcher, so nothing else may have
		// added to that static list in the same run.
		TestDb.register();
		Sample root = sample(1, 0);
		Sample child = sample(2, 1);
		Sample orphan = sample(3, 42);
		Fetcher fetcher = new Fetcher();
		fetcher.add(root);
		fetcher.addAll(Arrays.asList(child, orphan));
		fetcher.resolve();

		assertEquals(Arrays.asList(fetcher), TestDb.INBOUND);
		assertNull(root.parent);
		assertSame(root, child.parent.value());
		assertTrue(child.parent.isResolvedWith(fetcher));
		assertTrue(orphan.parent.isResolved());
		// Both value() and ensure() on a key flagged missing must throw NoSuchElementException.
		for (Runnable call : new Runnable[] { orphan.parent::value, orphan.parent::ensure }) {
			try {
				call.run();
				fail();
			} catch (NoSuchElementException expected) {
			}
		}

		assertSame(child, fetcher.getEntity(Key.create(Sample.class, 2)));
		assertNull(fetcher.getEntity(Key.create(Sample.class, 42)));
		assertEquals(3, fetcher.getEntities(Sample.class).size());
		assertEquals(0, fetcher.getEntities(NotHeld.class).size());
		assertEquals(1, fetcher.getEntityTypes().size());

		// once its record is there, a key flagged missing resolves to it
		Sample found = sample(42, 0);
		fetcher.add(found);
		// The key is reset with unresolve before resolveWith, and it then resolves to the newly
		// added record.
		orphan.parent.unresolve();
		orphan.parent.resolveWith(fetcher);
		assertSame(found, orphan.parent.value());
	}

	/** a type the fetcher holds none of */
	public static class NotHeld extends Record<NotHeld> {
	}
}
