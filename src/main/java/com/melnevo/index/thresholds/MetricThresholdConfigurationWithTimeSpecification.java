package com.melnevo.index.thresholds;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.baseline.BaselineInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * One entry of a project's threshold configuration list: a configuration name plus at most one
 * time specification (timestamp, baseline or revision). The applicable date is resolved later by
 * evaluateDate, and compareTo requires both sides to be evaluated first.
 */
public class MetricThresholdConfigurationWithTimeSpecification
		implements Serializable, Comparable<MetricThresholdConfigurationWithTimeSpecification> {

	private static final long serialVersionUID = 1L;

	private final String thresholdConfigurationName;
	private final String baselineName;
	private final Long timestamp;
	private final String revisionName;
	/**
	 * Transient, so it is null after deserialization until evaluateDate runs again. Null means not
	 * evaluated, while an empty Optional means the neutral date.
	 */
	private transient Optional<Date> evaluatedDate;

	private MetricThresholdConfigurationWithTimeSpecification(String thresholdConfigurationName, String baselineName,
			Date date, String revisionName) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.baselineName = baselineName;
		// The factories pass a null date unless createFromDate is used, so the timestamp stays
		// null for baseline, revision and plain entries.
		this.timestamp = DateUtils.getTimeOfDate(date);
		this.revisionName = revisionName;
	}

	/** Creates an entry without specific time specification. */
	public static MetricThresholdConfigurationWithTimeSpecification createWithoutTimeSpecification(
			String thresholdConfigurationName) {
		return new MetricThresholdConfigurationWithTimeSpecification(thresholdConfigurationName, null, null, null);
	}

	/** Creates an entry at the specified date. */
	public static MetricThresholdConfigurationWithTimeSpecification createFromDate(String thresholdConfigurationName,
			Date date) {
		return new MetricThresholdConfigurationWithTimeSpecification(thresholdConfigurationName, null, date, null);
	}

	/** Creates an entry at the date associated with the specified baseline. */
	public static MetricThresholdConfigurationWithTimeSpecification createFromBaseline(String thresholdConfigurationName,
			String baselineName) {
		return new MetricThresholdConfigurationWithTimeSpecification(thresholdConfigurationName, baselineName, null,
				null);
	}

	/** Creates an entry at the date associated with the specified revision. */
	public static MetricThresholdConfigurationWithTimeSpecification createFromRevision(
			String thresholdConfigurationName, String revisionName) {
		return new MetricThresholdConfigurationWithTimeSpecification(thresholdConfigurationName, null, null,
				revisionName);
	}

	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	protected String getBaselineName() {
		return baselineName;
	}

	protected Long getTimestamp() {
		return timestamp;
	}

	protected String getRevisionName() {
		return revisionName;
	}

	/**
	 * Evaluates the date to which this entry applies from the configured
	 * timestamp, baseline or revision (in this order). If none of them is set, the
	 * evaluated date is null. The evaluated date is truncated to the beginning of
	 * the day.
	 */
	public void evaluateDate(BaselineIndex baselineIndex, RepositoryRevisionIndex revisionIndex)
			throws StorageException {
		CCSMAssert.isNotNull(baselineIndex);

		Date date;
		// A set timestamp wins over baseline and revision names. The factories only ever set one
		// of them, though.
		if (timestamp != null) {
			date = new Date(timestamp);
		} else if (!StringUtils.isEmpty(baselineName)) {
			BaselineInfo baselineInfo = baselineIndex.getValue(baselineName);
			if (baselineInfo == null) {
				throw new StorageException("Baseline with name + " + baselineName + " does not exist.");
			}
			// A non-positive timestamp means the baseline is unusable, so it fails here instead of
			// producing a date at or before the epoch.
			CCSMAssert.isFalse(baselineInfo.getTimestamp() <= 0,
					"Invalid timestamp for baseline " + baselineInfo.getName());
			date = new Date(baselineInfo.getTimestamp());
		} else if (!StringUtils.isEmpty(revisionName)) {
			// A named revision resolves to the timestamp of its first commit. A name that has no
			// commit is reported as a storage error.
			Optional<CommitDescriptor> commit = revisionIndex.getFirstCommit(revisionName);
			if (!commit.isPresent()) {
				throw new StorageException("Revision with name + " + revisionName + " does not exist.");
			}
			long firstTimestamp = commit.get().getTimestamp();
			CCSMAssert.isFalse(firstTimestamp <= 0, "Invalid timestamp for revision " + revisionName);
			date = new Date(firstTimestamp);
		} else {
			// keep null for neutral date
			date = null;
		}
		// Truncation makes entries on the same calendar day equal, so uniqueness checks and
		// ordering work per day.
		setEvaluatedDate(DateUtils.truncateToBeginOfDay(date));
	}

	/** Returns the evaluated date. */
	public Date getEvaluatedDate() {
		// Reading before evaluateDate is a usage error, which is distinct from a neutral entry
		// that yields null.
		if (evaluatedDate == null) {
			throw new IllegalStateException("Date not evaluated!");
		}
		return evaluatedDate.orElse(null);
	}

	/** Sets the evaluated date. A value of null means the neutral date. */
	protected void setEvaluatedDate(Date evaluatedDate) {
		this.evaluatedDate = Optional.ofNullable(evaluatedDate);
	}

	@Override
	public int compareTo(MetricThresholdConfigurationWithTimeSpecification other) {
		if (evaluatedDate == null || other.evaluatedDate == null) {
			throw new IllegalStateException("Dates are not evaluated!");
		}
		if (evaluatedDate.isPresent() && other.evaluatedDate.isPresent()) {
			return evaluatedDate.get().compareTo(other.evaluatedDate.get());
		}
		// An empty evaluated date is the neutral specification and is ordered before
		// all entries with a date.
		if (!evaluatedDate.isPresent() && other.evaluatedDate.isPresent()) {
			// The extreme values only carry the sign. Neutral entries sort before all dated ones,
			// and two neutral entries compare equal.
			return Integer.MIN_VALUE;
		} else if (evaluatedDate.isPresent()) {
			// Only reached when this entry has a date and the other is neutral.
			return Integer.MAX_VALUE;
		} else {
			return 0;
		}
	}
}
