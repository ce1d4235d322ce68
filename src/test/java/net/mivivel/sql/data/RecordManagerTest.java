/*
 * Checks RecordManager's registry of record types, record copying, the detailed string form and
 * the per-thread Config stack. Lookups by simple class name succeed only for registered types.
 * Unknown names throw with the name quoted in the message.
 */
package net.mivivel.sql.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Test;

import net.mivivel.sql.TestDb;
import nl.syderen.rme.dao.Build;
import nl.syderen.rme.dao.Portal;

public class RecordManagerTest {
	@Test
	public void typesRecordsCopiesAndConfig() {
		TestDb.register(Build.class);
		TestDb.register(Portal.class, Sample.class);
		assertSame(Portal.class, RecordManager.lookupTypeByName("Portal"));
		assertSame(Build.class, RecordManager.lookupTypeByName("Build"));
		// Registering Sample again at this point is expected to throw IllegalStateException.
		try {
			TestDb.register(Sample.class);
			fail();
		} catch (IllegalStateException tooLate) {
		}
		try {
			RecordManager.lookupTypeByName("Nothing");
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("type not found for: 'Nothing'", expected.getMessage());
		}

		Sample parent = RecordManager.newRecord(Sample.class);
		parent.id = 1;
		Sample sample = new Sample();
		sample.id = 2;
		sample.text = "t";
		sample.parent = parent.getKey();
		// copy yields a Key equal to the source's but a different object and unresolved, so the
		// copy shares no Key instance with the original.
		Sample copy = sample.copy();
		assertEquals("t", copy.text);
		assertEquals(2, copy.id);
		assertEquals(sample.parent, copy.parent);
		assertNotSame(sample.parent, copy.parent);
		assertFalse(copy.parent.isResolved());
		assertEquals(1, RecordManager.copy(Arrays.asList(sample)).size());

		// The detailed form lists the type and its count, then one tab-indented line per record
		// with CRLF endings and every field in declaration order.
		assertEquals("Sample (2x)\r\n\tSample[Key[Sample#1]]{id=1, flag=false, count=0, big=0, text=null, parent=null, color=null}\r\n"
				+ "\tSample[Key[Sample#2]]{id=2, flag=false, count=0, big=0, text=t, parent=Key[Sample#1], color=null}\r\n",
				RecordManager.toDetailedString(Arrays.asList(parent, sample)));

		// push saves the current settings and pop restores them, so the null tableDescriptor is
		// undone; a pop with nothing pushed throws NoSuchElementException.
		RecordManager.Config config = RecordManager.getThreadLocalConfig();
		config.push();
		config.allowOutput = false;
		config.tableDescriptor = null;
		config.pop();
		assertEquals("Build", config.tableDescriptor.getTableName(Build.class));
		try {
			config.pop();
			fail();
		} catch (NoSuchElementException expected) {
		}
	}
}
