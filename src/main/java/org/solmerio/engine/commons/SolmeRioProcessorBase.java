package org.solmerio.engine.commons;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** Base class for processors; keeps the processor info given at initialization. */
public abstract class SolmeRioProcessorBase implements ISolmeRioProcessor {

	/** The processor info (set by {@link #init(ISolmeRioProcessorInfo)}). */
	private ISolmeRioProcessorInfo processorInfo;

	/** The overall amount of work announced by {@link #setOverallWork(int)}. */
	private int overallWork = 0;

	/** The amount of work done so far. */
	private int workDone = 0;

	/** Stores the processor info. Subclasses overriding this must call super. */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) {
		// This must run before getLogger, which dereferences the info.
		this.processorInfo = processorInfo;
	}

	/** Returns the processor info. */
	protected ISolmeRioProcessorInfo getProcessorInfo() {
		return processorInfo;
	}

	/** Returns the logger of this processor. */
	protected ISolmeRioLogger getLogger() {
		return processorInfo.getLogger();
	}

	/** Announces the overall amount of work (e.g. number of items) and resets the work done. */
	protected void setOverallWork(int overallWork) {
		this.overallWork = overallWork;
		// Resetting makes progress refer only to the newly announced work.
		workDone = 0;
	}

	/** Reports that the given amount of work was done; progress is logged at every 10 percent. */
	protected void workDone(int amount) {
		// The decile is taken before adding, so a boundary crossing can be detected.
		int previousDecile = decile(workDone);
		workDone += amount;
		// This logs at most once per call, even when one amount skips several deciles.
		if (overallWork > 0 && decile(workDone) > previousDecile) {
			// The percentage is capped at 100 in case the work done exceeds the announced total.
			getLogger().debug(getClass().getSimpleName() + ": " + Math.min(100, decile(workDone) * 10) + "% done ("
					+ workDone + "/" + overallWork + ")");
		}
	}

	/** Returns the completed tenths of the overall work for the given work done. */
	private int decile(int done) {
		// This guards the division when no overall work was announced.
		if (overallWork <= 0) {
			return 0;
		}
		// The long multiplication avoids int overflow. For example, done 7 of 20 gives 70 / 20 = 3
		// tenths.
		return (int) (10L * done / overallWork);
	}
}
