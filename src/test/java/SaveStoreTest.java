/*
 * Uses the record store "T" to check SaveStore: reading a missing store returns null, and
 * replacing a record there does not create the store. Appends are numbered 1, 2, … in order, and
 * replacing record 1 leaves record 2 as it was. Remove deletes the whole store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** SaveStore over the emulator's record stores: numbering, replacing, removing, missing reads. */
public class SaveStoreTest {
	@Test
	public void recordsAreNumberedReplacedAndRemoved() {
		GameHarness.start();
		assertFalse(SaveStore.exists("T"));
		assertNull(SaveStore.read("T", 1));
		// replacing in a missing store does not create it
		SaveStore.write("T", 1, new byte[] { 9 });
		assertFalse(SaveStore.exists("T"));

		SaveStore.write("T", new byte[] { 1 });
		SaveStore.write("T", new byte[] { 2, 2 });
		assertTrue(SaveStore.exists("T"));
		assertArrayEquals(new byte[] { 1 }, SaveStore.read("T", 1));
		assertArrayEquals(new byte[] { 2, 2 }, SaveStore.read("T", 2));
		assertNull(SaveStore.read("T", 3));

		SaveStore.write("T", 1, new byte[] { 7, 7, 7 });
		assertArrayEquals(new byte[] { 7, 7, 7 }, SaveStore.read("T", 1));
		assertArrayEquals(new byte[] { 2, 2 }, SaveStore.read("T", 2));

		SaveStore.remove("T");
		assertFalse(SaveStore.exists("T"));
		assertNull(SaveStore.read("T", 1));
		// Removing a store that is already gone must not throw, and a new append starts numbering
		// at 1 again.
		SaveStore.remove("T");
		SaveStore.write("T", new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, SaveStore.read("T", 1));
	}
}
