package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index for saving process information. */
@AIndex(name = ProcessInfoIndex.INDEX_NAME)
public class ProcessInfoIndex extends SerializationBasedValueIndexBase<ProcessInfoIndex.ProcessInfo>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "process-info";

	/**
	 * Constructor. Usually the constructor is never called directly, but only over the {@link AIndex} mechanism.
	 */
	public ProcessInfoIndex(IStore store) {
		super(store);
	}

	/** Stores the current process status for the provided key in the index. */
	public void recordCurrentState(String key) throws StorageException {
		// Overwrites any earlier entry for this key. The key also becomes the stored process name.
		this.setValue(key, new ProcessInfo(key));
	}

	/** Returns the size in MB of the provided bytes. */
	public static long byteToMegabyte(long bytes) {
		// Integer division by 1024 * 1024 rounds down. For example, 3,000,000 bytes gives 2 MB.
		return bytes / 1048576;
	}

	/**
	 * This class contains process information about a running JVM that gets stored in a {@link ProcessInfoIndex}.
	 * 
	 * Currently this class holds basic information about a process like the accessible memory.
	 */
	public static class ProcessInfo implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The name of the process. */
		private final String name;

		/** The amount of RAM the JVM has been granted in MB */
		private final long totalMemory;

		/** The amount of RAM used inside the JVM granted memory in MB */
		private final long usedMemory;

		/**
		 * Memory percentage. This could be calculated from {@link #totalMemory} and {@link #usedMemory}, but this is
		 * sometimes quite useful to avoid computational effort.
		 */
		private final double usedMemoryPercent;

		/** The threads that were active at the time of creation. */
		private final List<String> threads = new ArrayList<>();

		/** Constructor. */
		public ProcessInfo(String name) {
			this.name = name;

			Runtime runtime = Runtime.getRuntime();
			// maxMemory is the limit the heap may grow to, not the heap committed so far.
			totalMemory = byteToMegabyte(runtime.maxMemory());
			// memory not yet committed to the heap is free as well
			long freeMemory = byteToMegabyte(runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory());
			// Example: max 4096 MB, committed 1024 MB, 256 MB free in the committed part gives
			// free = 4096 - 1024 + 256 = 3328 and used = 768. Each value is rounded down
			// separately, so used can be off by one MB.
			usedMemory = totalMemory - freeMemory;
			// Stored as a fraction in [0, 1], e.g. 768 / 4096 = 0.1875. If the total rounds to 0
			// MB, the result is NaN or infinity.
			usedMemoryPercent = calculatePercentage(usedMemory, totalMemory);

			// A snapshot of the live threads at construction. Names are sorted for a stable order,
			// and duplicate names are kept.
			Set<Thread> threads = Thread.getAllStackTraces().keySet();
			for (Thread thread : threads) {
				this.threads.add(thread.getName());
			}
			Collections.sort(this.threads);
		}

		/** Calculates the percentage. */
		public static double calculatePercentage(long used, long total) {
			// Returns a fraction, not a value multiplied by 100.
			return (double) used / total;
		}

		/** Get current used Memory in MB. */
		public long getUsedMemory() {
			return usedMemory;
		}

		/** Get the maximal available memory in MB. */
		public long getTotalMemory() {
			return totalMemory;
		}

		/** Get the used memory percentage. */
		public double getUsedMemoryPercent() {
			return usedMemoryPercent;
		}

		/**
		 * Returns the name of this process.
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * Clears all information of all processes stored in the index. This should not be called except on startup of the
	 * worker process that is managed by the index!
	 */
	public void clear() throws StorageException {
		// Removes every key, including entries written by other processes.
		removeValues(getAllKeys());
	}

}
