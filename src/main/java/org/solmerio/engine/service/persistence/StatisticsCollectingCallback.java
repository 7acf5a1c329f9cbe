package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/**
 * Callback implementation that collects and summarizes statistics.
 */
class StatisticsCollectingCallback implements IKeyValueCallback {

	/**
	 * Null values still count as entries, so they lower the average value size.
	 */
	private long entryCount = 0;
	/**
	 * Package-visible because StoreStatisticsService reads these fields directly. Both sums keep
	 * growing across calls, so a single instance reused over several stores reports their combined
	 * totals.
	 */
	long keySize = 0, valueSize = 0;

	/** {@inheritDoc} */
	@Override
	public void callback(byte[] key, byte[] value) {
		entryCount += 1;

		keySize += key.length;

		if (value != null) {
			valueSize += value.length;
		}
	}

	/** Print statistics to <code>writer</code>, prepending <code>prefix</code>. */
	public void printStatistics(PrintWriter writer, String prefix) {
		// Guards the averages below against dividing by zero.
		if (entryCount == 0) {
			writer.println(prefix + "no entries");
			return;
		}

		writer.println(prefix + "Entries:            " + entryCount);
		// Floating-point division keeps fractions; e.g. 7 key bytes over 2 entries gives 3.5, not
		// 3.
		writer.println(prefix + "Average key size:   " + (double) keySize / entryCount);
		writer.println(prefix + "Average value size: " + (double) valueSize / entryCount);
		writer.println(prefix + "Overall key size:   " + keySize);
		writer.println(prefix + "Overall value size: " + valueSize);
	}

	/** Returns the total number of entries. */
	public long getEntryCount() {
		return entryCount;
	}

	/** Returns the overall size of all keys. */
	public long getKeySize() {
		return keySize;
	}

	/** Returns the overall size of all values. */
	public long getValueSize() {
		return valueSize;
	}
}
