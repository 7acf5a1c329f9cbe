package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * See {@link MetricThresholdConfigurationList}. If the start date is <code>Optional.empty()</code> it is the
 * unspecified default version that is valid from forever (given that it's the first entry) and until now if no
 * <code>Optional.empty()</code> configuration is given.
 */
public class MetricThresholdConfigurationListEntry {

	/** The threshold configuration. */
	private final MetricThresholdConfiguration thresholdConfiguration;

	/** The start date at which that configuration is valid after. */
	private final Optional<Date> startDate;

	/** Constructor. */
	public MetricThresholdConfigurationListEntry(MetricThresholdConfiguration thresholdConfiguration) {
		this(thresholdConfiguration, (Date) null);
	}

	/** Constructor. */
	public MetricThresholdConfigurationListEntry(MetricThresholdConfiguration thresholdConfiguration,
			Date validFrom) {
		CCSMAssert.isNotNull(thresholdConfiguration);

		this.thresholdConfiguration = thresholdConfiguration;
		// A null date becomes Optional.empty(), marking the entry as undated, that is, valid since
		// the start of the list.
		this.startDate = Optional.ofNullable(validFrom);
	}

	/** The threshold configuration assigned for this entry. */
	public MetricThresholdConfiguration getThresholdConfiguration() {
		return thresholdConfiguration;
	}

	/**
	 * The date at which that configuration is valid after. If this is not set (is <code>Optional.empty()</code>) the
	 * configuration is valid for all older times (but still in the given list!).
	 */
	public Optional<Date> getStartDate() {
		return startDate;
	}

	/**
	 * Returns <code>true</code> if the validity of this entry starts after the given other entry's. That is, if the
	 * other entry starts at the beginning of time OR if both entries have an assigned date and this entry is valid at
	 * a later time.
	 */
	public boolean doesValidityStartAfter(MetricThresholdConfigurationListEntry otherEntry) {
		// An undated other entry counts as the list start, so anything starts after it, even
		// another undated entry.
		if (!otherEntry.startDate.isPresent()) {
			// the other is valid since forever --> this starts after then
			// (if we went down the list of sorted entries, only the first one should have no date set,
			// but if we still find one, it's a user error)
			return true;
		} else if (!startDate.isPresent()) {
			// this is valid since forever, but the other isn't.
			return false;
		} else {
			// the default case. Check that the provided date is bigger than the current one
			return (startDate.get().compareTo(otherEntry.startDate.get())) > 0;
		}
	}

	/**
	 * Returns <code>true</code> if this configuration entry is valid after the given date. That is, if it's the first
	 * entry or the date is not before its start date.
	 */
	public boolean isValidAfter(Date date) {
		// An undated entry is assumed to be the list's first entry and is therefore valid for
		// every date.
		if (isFirstInList()) {
			// the first one is always valid, since it's the configuration list's start
			return true;
		}

		// A date equal to the start date counts as valid. For example, with a start date of Jun 1,
		// a query for Jun 1 returns true.
		return !date.before(startDate.get());
	}

	/** Returns <code>true</code> if no start date has been set and it's thus valid since forever */
	private boolean isFirstInList() {
		return !startDate.isPresent();
	}

	@Override
	public String toString() {
		return "MetricThresholdConfigurationListEntry [thresholdConfigurationName="
				+ thresholdConfiguration.getName() + ", validFrom=" + startDate + "]";
	}
}
