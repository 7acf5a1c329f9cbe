package org.solmerio.engine.index.shared;

/** Base class of the short (summary) entries of a log index, with the numbers of errors and warnings. */
public abstract class ShortLogEntryBase extends TimestampedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The number of errors. */
	private final int errorCount;

	/** The number of warnings. */
	private final int warningCount;

	/** Constructor. */
	protected ShortLogEntryBase(long timestamp, int errorCount, int warningCount) {
		// The timestamp goes to the base class, which orders entries by it alone. The error and
		// warning counts play no part in that ordering.
		super(timestamp);
		this.errorCount = errorCount;
		this.warningCount = warningCount;
	}

	/** Returns the number of errors. */
	public int getErrorCount() {
		return errorCount;
	}

	/** Returns the number of warnings. */
	public int getWarningCount() {
		return warningCount;
	}
}
