package org.solmerio.engine.index.run.performance;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures the memory needed by a thread between the start of the recording and the query.
 */
public interface IThreadMemoryMonitor {

	/** The monitor to use. */
	IThreadMemoryMonitor MEMORY_MONITOR = new AllocatedBytesMonitor();

	/** Starts recording for the thread with the given id. */
	void startRecording(long threadId);

	/** Returns the memory (in bytes) the thread needed since the start of its recording (0 if unknown). */
	long getMaxMemoryBytes(long threadId);

	/**
	 * Monitor reporting the bytes allocated by the thread since the start of the recording (an upper bound of the memory
	 * it needed). Reports 0 where the JVM can not measure allocations per thread.
	 */
	class AllocatedBytesMonitor implements IThreadMemoryMonitor {

		/** Allocated bytes of the threads at the start of their recording. */
		private final Map<Long, Long> startBytes = new ConcurrentHashMap<>();

		/** Returns the bytes allocated by the thread so far, or -1 if unknown. */
		private static long getAllocatedBytes(long threadId) {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			// Per-thread allocation counts are only offered by the com.sun.management extension;
			// any other bean gives -1.
			if (bean instanceof com.sun.management.ThreadMXBean) {
				com.sun.management.ThreadMXBean sunBean = (com.sun.management.ThreadMXBean) bean;
				// A counter that is supported but switched off is treated like an unsupported one.
				if (sunBean.isThreadAllocatedMemorySupported() && sunBean.isThreadAllocatedMemoryEnabled()) {
					return sunBean.getThreadAllocatedBytes(threadId);
				}
			}
			return -1;
		}

		/** {@inheritDoc} */
		@Override
		public void startRecording(long threadId) {
			// Restarting replaces the previous start value. A -1 start is stored as is and makes
			// later queries return 0.
			startBytes.put(threadId, getAllocatedBytes(threadId));
		}

		/** {@inheritDoc} */
		@Override
		public long getMaxMemoryBytes(long threadId) {
			Long start = startBytes.get(threadId);
			long current = getAllocatedBytes(threadId);
			// A thread that was never started, or -1 at either end, yields 0 instead of a
			// meaningless difference.
			if (start == null || start < 0 || current < 0) {
				return 0;
			}
			// Example: 1,000 bytes at start and 4,500 now gives 3,500. The start entry is kept, so
			// later queries measure from the same point.
			return current - start;
		}
	}
}
