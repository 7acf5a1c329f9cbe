package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A single period between timestamps at which the configuration was changed and which expresses a certain state of the
 * configuration. This acts as a local view of a configuration starting at one point in time and ending at another.
 * 
 * For an example, assume we have a list of 4 configurations with the timestamps [null, 01.01.2017, 01.06.2017,
 * 01.09.2017] and the corridors are named like their starting point, then we have the following corridors:
 * 
 * * * 31.12.2016 01.01.2017 MV.20170101 Exists in the past MV.20170101 -> MV.20170601 MV.20170601 01.06.2017
 * MV.20170101 -> MV.20170601 MV.20170601 -> MV.20170901 MV.20170901 01.09.2017 MV.20170601 -> MV.20170901
 * MV.20170901 -> undefined
 * 
 * Note that for the last configuration, all configurations that are newer than its start timestamp just get the same
 * configuration.
 */
public class MetricThresholdConfigurationCorridor {

	/** The current configuration */
	private final MetricThresholdConfigurationListEntry currentConfigurationEntry;

	/** The newer configuration that the current configuration becomes invalid on */
	private final MetricThresholdConfigurationListEntry nextConfigurationEntry;

	/** Flag to signal that this is the first corridor */
	private final boolean isFirstCorridor;

	/** Flag to signal that this is the last corridor */
	private final boolean isLastCorridor;

	/** Cache for the thresholds of the current configuration */
	private transient Map<MetricThresholdIdentifier, MetricThreshold> cachedThresholdMapOfCurrentConfiguration;

	/** Cache for the thresholds of the next configuration */
	private transient Map<MetricThresholdIdentifier, MetricThreshold> cachedThresholdMapOfNextConfiguration;

	/**
	 * Both entries must be non-null; a single-entry corridor passes the same entry twice.
	 */
	public MetricThresholdConfigurationCorridor(MetricThresholdConfigurationListEntry currentConfigurationEntry,
			MetricThresholdConfigurationListEntry nextConfigurationEntry, boolean isFirstCorridor,
			boolean isLastCorridor) {
		CCSMAssert.isNotNull(currentConfigurationEntry);
		CCSMAssert.isNotNull(nextConfigurationEntry);

		this.currentConfigurationEntry = currentConfigurationEntry;
		this.nextConfigurationEntry = nextConfigurationEntry;
		this.isFirstCorridor = isFirstCorridor;
		this.isLastCorridor = isLastCorridor;
	}

	/**
	 * Creates a new {@link MetricThresholdConfigurationCorridor} out of a single configuration, i.e. a single
	 * (configuration, date) entry.
	 */
	public static MetricThresholdConfigurationCorridor createFromSingleConfiguration(
			MetricThresholdConfigurationListEntry configurationListEntry) {
		// for the single entries, we always simulate a configuration corridor with one entry as both exists for all
		// times (possibly with date null for the first configuration), which is odd, but ok, since this is only simply
		// a view on the single entry.
		return new MetricThresholdConfigurationCorridor(configurationListEntry, configurationListEntry, true, true);
	}

	/**
	 * Creates a new {@link MetricThresholdConfigurationCorridor} out of a single configuration, i.e. a single
	 * (configuration, date) entry.
	 */
	public static MetricThresholdConfigurationCorridor createFromSingleConfiguration(
			MetricThresholdConfiguration thresholdConfiguration, Date date) {
		return createFromSingleConfiguration(new MetricThresholdConfigurationListEntry(thresholdConfiguration, date));
	}

	/**
	 * Returns the configuration that acts as the fixed view in the given corridor at the given date. Note that the
	 * given evaluation date might consist a date that lies outside the corridor, as explained in the class description.
	 */
	public MetricThresholdConfiguration getConfigurationAtDate(Date evaluationDate) {
		MetricThresholdConfiguration currentConfiguration = getCurrentConfigurationEntry().getThresholdConfiguration();
		// A single undated entry pairs with itself, so there is no date at which to switch and
		// every date gets the same configuration.
		if (isSingleCorridorWithoutDate()) {
			return currentConfiguration;
		} else if (isLastCorridor()) {
			// A last corridor built from two or more entries always has a dated next entry, since
			// validation rejects undated entries after the first.
			CCSMAssert.isTrue(nextConfigurationEntry.getStartDate().isPresent(),
					"start date of non-first configuration is not set");
			// Strictly after: an evaluation date equal to the next entry's start date still gets
			// the current configuration. Only the last corridor switches to the next
			// configuration, because no later corridor exists to cover dates past its end.
			if (evaluationDate.after(nextConfigurationEntry.getStartDate().get())) {
				return getNextConfigurationEntry().getThresholdConfiguration();
			}
		}

		return currentConfiguration;
	}

	/** The current configuration */
	public MetricThresholdConfigurationListEntry getCurrentConfigurationEntry() {
		return currentConfigurationEntry;
	}

	/** The newer configuration that the current configuration becomes invalid on */
	public MetricThresholdConfigurationListEntry getNextConfigurationEntry() {
		return nextConfigurationEntry;
	}

	/** Flag that is set when this corridor is the first within in configuration list. */
	public boolean isFirstCorridor() {
		return isFirstCorridor;
	}

	/** Flag that is set when this corridor is the last within in configuration list. */
	public boolean isLastCorridor() {
		return isLastCorridor;
	}

	/**
	 * Returns <code>true</code> if the corridor consists only of a single configuration without a date. This is the
	 * case if we have a non-versioned configuration list with only 1 entry (see
	 * {@link MetricThresholdConfigurationList}).
	 */
	public boolean isSingleCorridorWithoutDate() {
		// A single entry that carries a date is not covered here; it counts as first and last, and
		// dates after its start still resolve to the same configuration because both ends are that
		// entry.
		return isFirstCorridor() && isLastCorridor() && !getNextConfigurationEntry().getStartDate().isPresent();
	}

	/** Must be called before the threshold caches are used */
	private synchronized void ensureCacheInitialized() throws MetricThresholdConfigurationException {
		// The current map is assigned first, so a non-null current map means both maps were built;
		// the method is synchronized so that concurrent first calls do not build twice.
		if (cachedThresholdMapOfCurrentConfiguration != null) {
			CCSMAssert.isNotNull(cachedThresholdMapOfNextConfiguration);
			return;
		}

		// If building either map throws, the fields may be left half set: the current map is
		// assigned while the next one stays null, and the assertion above then fails on the next
		// call.
		cachedThresholdMapOfCurrentConfiguration = createCacheForConfiguration(currentConfigurationEntry);
		cachedThresholdMapOfNextConfiguration = createCacheForConfiguration(nextConfigurationEntry);
	}

	private static Map<MetricThresholdIdentifier, MetricThreshold> createCacheForConfiguration(
			MetricThresholdConfigurationListEntry configurationEntry) throws MetricThresholdConfigurationException {
		List<MetricThresholdGroup> thresholdGroups = configurationEntry.getThresholdConfiguration()
				.computeTransitiveMetricThresholdGroups();
		Map<MetricThresholdIdentifier, MetricThreshold> result = new HashMap<>();
		for (MetricThresholdGroup group : thresholdGroups) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				// If the same group and threshold name occur twice among the transitive groups,
				// the later threshold overwrites the earlier one.
				result.put(new MetricThresholdIdentifier(group, threshold), threshold);
			}
		}
		return result;
	}

	/**
	 * @see #evaluateThreshold(String, String, Date, IThresholdComputationLogic)
	 * @see IThresholdComputationLogic#createDefault()
	 */
	public Optional<EvaluatedMetricThreshold> evaluateThresholdWithDefaultLogic(String thresholdDisplayName,
			String groupName, Date evaluationDate) throws MetricThresholdConfigurationException {
		return evaluateThreshold(thresholdDisplayName, groupName, evaluationDate,
				IThresholdComputationLogic.createDefault());
	}

	/**
	 * Computes the thresholds that exist in the current threshold configuration corridor for the given group and
	 * threshold name at the evaluation date and returns the results as {@link Optional}.
	 * 
	 * To decide whether a threshold should exist at the given evaluation date, the corridor logic is used.
	 * 
	 * Note that the first call is computation intensive as it computes all thresholds of both configurations of the
	 * corridor. These are cached, so subsequent calls on the same corridor reuse them.
	 */
	public Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdDisplayName, String groupName,
			Date evaluationDate, IThresholdComputationLogic thresholdComputationLogic)
			throws MetricThresholdConfigurationException {
		// A null result means the threshold exists in neither configuration of this corridor.
		return Optional.ofNullable(
				evaluateThresholdInternal(thresholdDisplayName, groupName, evaluationDate, thresholdComputationLogic));
	}

	/** @see #evaluateThreshold(String, String, Date, IThresholdComputationLogic) */
	private EvaluatedMetricThreshold evaluateThresholdInternal(String thresholdDisplayName, String groupName,
			Date evaluationDate, IThresholdComputationLogic thresholdComputationLogic)
			throws MetricThresholdConfigurationException {
		// Checked before the caches are built, so an out-of-range date fails without paying for
		// the expensive first computation.
		assertDateInRange(evaluationDate);
		ensureCacheInitialized();

		// Lookups rely on this identifier being equal to the one built from (group, threshold) in
		// createCacheForConfiguration.
		MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(groupName, thresholdDisplayName);
		MetricThreshold thresholdInCurrentConfiguration = cachedThresholdMapOfCurrentConfiguration
				.get(thresholdIdentifier);
		MetricThreshold thresholdInNextConfiguration = cachedThresholdMapOfNextConfiguration.get(thresholdIdentifier);

		return evaluateThresholdInternal(evaluationDate, thresholdComputationLogic, thresholdInCurrentConfiguration,
				thresholdInNextConfiguration);
	}

	/**
	 * @see #evaluateThreshold(String, String, Date, IThresholdComputationLogic)
	 */
	private EvaluatedMetricThreshold evaluateThresholdInternal(Date evaluationDate,
			IThresholdComputationLogic thresholdComputationLogic, MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration) throws AssertionError {

		// The four cases depend only on which configurations contain the threshold; the
		// computation logic decides how dates within the corridor are weighed.
		if (thresholdInCurrentConfiguration == null && thresholdInNextConfiguration == null) {
			// threshold does not exist in any configuration in this corridor
			return null;
		} else if (thresholdInCurrentConfiguration == null) {
			// a threshold that was only configured later in the corridor now exists
			return thresholdComputationLogic.createThresholdThatExistsOnlyAtCorridorEnd(thresholdInNextConfiguration,
					isFirstCorridor, evaluationDate);
		} else if (thresholdInNextConfiguration == null) {
			// a threshold that was configured in the current configuration no longer exists afterwards
			return thresholdComputationLogic
					.createThresholdThatExistsOnlyAtCorridorBegin(thresholdInCurrentConfiguration, evaluationDate);
		} else {
			return evaluateThresholdInternalWithBothThresholdsPresent(evaluationDate, thresholdComputationLogic,
					thresholdInCurrentConfiguration, thresholdInNextConfiguration);
		}
	}

	/**
	 * See {@link #evaluateThresholdInternal(String, String, Date, IThresholdComputationLogic)}. This is called when a
	 * threshold is available in both configurations.
	 */
	private EvaluatedMetricThreshold evaluateThresholdInternalWithBothThresholdsPresent(Date evaluationDate,
			IThresholdComputationLogic thresholdComputationLogic, MetricThreshold thresholdInCurrentConfiguration,
			MetricThreshold thresholdInNextConfiguration) throws AssertionError {
		// With a single entry, current and next are the same configuration, so both thresholds are
		// always present together and are identical.
		if (isFirstCorridor && isLastCorridor) {
			// just assess the current threshold, this is always the same for all dates:
			return thresholdComputationLogic.createThresholdInOnlyCorridor(thresholdInCurrentConfiguration,
					evaluationDate);
		} else if (isFirstCorridor) {
			// The first corridor accepts any date, including dates before the next entry, so only
			// the current threshold is passed and no start date is required.
			return thresholdComputationLogic.createThresholdInFirstCorridor(thresholdInCurrentConfiguration,
					evaluationDate);
		} else {
			// Non-first corridors come from entries after the first, which validation requires to
			// be dated.
			CCSMAssert.isTrue(currentConfigurationEntry.getStartDate().isPresent(),
					"Start date of current configuration is missing");
			CCSMAssert.isTrue(nextConfigurationEntry.getStartDate().isPresent(),
					"Start date of next configuration is missing");

			Date corridorStartDate = currentConfigurationEntry.getStartDate().get();
			Date corridorEndDate = nextConfigurationEntry.getStartDate().get();
			return thresholdComputationLogic.createThresholdInCorridor(thresholdInCurrentConfiguration,
					thresholdInNextConfiguration, isLastCorridor, corridorStartDate, corridorEndDate, evaluationDate);
		}
	}

	/**
	 * Returns <code>true</code> if this corridor is valid after the given date. That is, if it's the first corridor or
	 * the date is not before the start date of the current configuration.
	 */
	public boolean isValidAfter(Date date) {
		// Validity here means "the date is not before this corridor's start"; the first corridor's
		// start is the start of the list.
		if (isFirstCorridor) {
			// the first one is always valid, since it's the configuration list's start
			return true;
		}
		return currentConfigurationEntry.isValidAfter(date);
	}

	/** Throws an assertion error if the given date is not contained in this corridor */
	private void assertDateInRange(Date date) throws AssertionError {
		// The first corridor has no lower bound, because its start entry may be undated, so any
		// date is accepted.
		if (isSingleCorridorWithoutDate() || isFirstCorridor()) {
			// the first corridor accepts any date
			return;
		}

		// Equal to the start date is in range; only strictly earlier dates fail.
		CCSMAssert.isFalse(date.before(currentConfigurationEntry.getStartDate().get()),
				date + " is before the start date of the current configuration");

		// for the non-first configurations, we needs a date
		CCSMAssert.isTrue(nextConfigurationEntry.getStartDate().isPresent(),
				"Start date of the next configuration is not set and this is not the first corridor");

		if (isLastCorridor()) {
			// we do not need to check the end date boundary for the last configuration, as it's valid for all newer
			// values
			return;
		}

		// for all other configurations we also have an end date to check
		CCSMAssert.isFalse(date.after(nextConfigurationEntry.getStartDate().get()), date
				+ " is after the start date of the next configuration and this is not the first or last corridor");
	}

	@Override
	public String toString() {
		return "MetricThresholdConfigurationCorridor [currentConfigurationEntry="
				+ currentConfigurationEntry.getThresholdConfiguration().getName() + ", nextConfigurationEntry="
				+ nextConfigurationEntry.getThresholdConfiguration().getName() + "]";
	}

}
