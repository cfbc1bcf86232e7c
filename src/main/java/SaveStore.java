import javax.microedition.rms.RecordStore;

/**
 * Keeps the game's settings and records in RMS record stores. Each call opens the store and closes
 * it again, and a failure is swallowed, so no exception leaves these methods.
 */
public final class SaveStore {
	public static boolean exists(String name) {
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the bytes of the record, or null when the store or the record is missing.
	 */
	public static byte[] read(String name, int recordId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			return store.getRecord(recordId);
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	/**
	 * Appends a record, creating the store if needed. A new store gets record 1, then 2.
	 */
	public static void write(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(store);
		}
	}

	/**
	 * Replaces an existing record. A missing store is not created, so it cannot later pass exists()
	 * without its records.
	 */
	public static void write(String name, int recordId, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			store.setRecord(recordId, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// Deletes the whole store; a store that does not exist is not an error.
	public static void remove(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}
}
