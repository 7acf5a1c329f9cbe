package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.base.ITimestampedIndex;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.predicate.IPredicate;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * A filtered wrapper for a log index
 */
public abstract class FilteredLogIndexWrapperBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		implements ITimestampedIndex<SHORT_LOG_ENTRY> {

	/** Wrapped index */
	private final LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> delegate;

	/** Minimum log level for entries */
	private final ELogLevel minLogLevel;

	/** Name of the project to be filtered for (null = no filter) */
	protected final String project;

	/** Constructor */
	public FilteredLogIndexWrapperBase(LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> logIndex,
			ELogLevel minLogLevel, String project) {
		this.delegate = logIndex;
		this.minLogLevel = minLogLevel;

		// Only INFO, WARN and ERROR are accepted, so the fall-through switches below never reach
		// their default branches.
		if (!EnumSet.of(ELogLevel.INFO, ELogLevel.ERROR, ELogLevel.WARN).contains(minLogLevel)) {
			throw new IllegalArgumentException("Unsupported value for minimum log level");
		}

		// A null project disables the filter predicate entirely.
		this.project = project;
	}

	/** Get filter predicate for selecting project */
	public abstract IPredicate<SHORT_LOG_ENTRY> getFilterPredicate();

	/** {@inheritDoc} */
	@Override
	public long getOldestTimestamp() throws StorageException {
		return delegate.getOldestTimestamp();
	}

	/** {@inheritDoc} */
	@Override
	public long getNewestTimestamp() throws StorageException {
		return delegate.getNewestTimestamp();
	}

	/** Returns the sorted entries between the given timestamps that have at least the minimum log level. */
	public List<SHORT_LOG_ENTRY> getEntries(long startTimestamp, long endTimestamp) throws StorageException {

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		// Fall-through is intended: each level includes all more severe levels
		switch (minLogLevel) {
		case INFO:
			result.addAll(delegate.getInfoEntries(startTimestamp, endTimestamp));
		case WARN:
			result.addAll(delegate.getWarnEntries(startTimestamp, endTimestamp));
		case ERROR:
			result.addAll(delegate.getErrorEntries(startTimestamp, endTimestamp));
			break;
		default:
			break;
		}

		// Filtering happens after merging, so the predicate sees entries of every included level.
		result = filter(result);
		// The levels are fetched separately, so this sort restores the order across them.
		return CollectionUtils.sort(result);
	}

	/** {@inheritDoc} */
	@Override
	public List<SHORT_LOG_ENTRY> getEntries(List<Long> timestamps) throws StorageException {

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		// Same fall-through as above: INFO collects all three levels, WARN collects two.
		switch (minLogLevel) {
		case INFO:
			result.addAll(delegate.getInfoEntries(timestamps));
		case WARN:
			result.addAll(delegate.getWarnEntries(timestamps));
		case ERROR:
			result.addAll(delegate.getErrorEntries(timestamps));
			break;
		default:
			break;
		}

		result = filter(result);
		return CollectionUtils.sort(result);
	}

	/** Get the detailed log entry for the passed timestamp. */
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		return delegate.getDetailedLog(timestamp);
	}

	/** Filters the list according to the filter predicate. */
	private List<SHORT_LOG_ENTRY> filter(List<SHORT_LOG_ENTRY> result) {
		// The predicate is only asked for when a project is set, so subclasses may assume a
		// non-null project.
		if (project != null) {
			return PredicateUtils.<SHORT_LOG_ENTRY> obtainContained(result, getFilterPredicate());
		}
		return result;
	}

	/** Deletes all entries of the underlying index. */
	public void deleteAllEntries() throws StorageException {
		delegate.clearAll();
	}
}
