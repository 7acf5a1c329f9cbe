package com.melnevo.index.metrics.threshold;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A serializable list class that contains {@link MetricThresholdConfiguration}s sorted by the
 * first revision at/since which these should be used instead of previous configurations. If
 * the start date of a version is not given (is <code>Optional.empty</code>) it is the default
 * version that is valid until the next first version given in some configuration. The first
 * entry should always have no date, since it is valid since forever (well, the first revision).
 */
public class MetricThresholdConfigurationList implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param thresholdConfigurationsWithTimeSpecification
	 *            The list of threshold configurations with time specification that are contained in
	 *            the threshold configuration list
	 * @param projectName
	 *            The project name which is necessary for looking up the thresholds
	 */
	public static MetricThresholdConfigurationList createFromConfigurationsWithTimeSpecification(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification,
			String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		MetricThresholdConfigurationList list = new MetricThresholdConfigurationList();

		// The null arguments are passed as they stand to openProjectIndex; both indexes are opened
		// once and reused for every entry.
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		RepositoryRevisionIndex revisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class,
				null);

		for (MetricThresholdConfigurationWithTimeSpecification configurationWithTimeSpecification : thresholdConfigurationsWithTimeSpecification) {
			MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
					.loadThresholdConfiguration(configurationWithTimeSpecification.getThresholdConfigurationName(),
							true, projectName, projectStorageSystem, globalStorageSystem);
			// A missing configuration name aborts the whole list, and the message names it, so the
			// validation method can return it to the user.
			if (thresholdConfiguration == null) {
				throw new StorageException("Threshold configuration with name "
						+ configurationWithTimeSpecification.getThresholdConfigurationName() + " does not exist.");
			}
			// Must run before getEvaluatedDate is read below, which supplies the entry's start
			// date.
			configurationWithTimeSpecification.evaluateDate(baselineIndex, revisionIndex);

			MetricThresholdConfigurationListEntry listEntry = new MetricThresholdConfigurationListEntry(
					thresholdConfiguration, configurationWithTimeSpecification.getEvaluatedDate());
			// Entries are added in input order and not sorted here; ordering is only checked by
			// validateConfigurationList.
			list.addEntry(listEntry);
		}
		return list;
	}

	/**
	 * Returns an error message if the configurations with time specification are invalid. Returns <code>null</code> if
	 * the configuration list is valid.
	 */
	public static String areConfigurationsWithTimeSpecificationValid(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification,
			IStorageInfo storageInfo) {
		try {
			// The list is built only to run validation on it and is then discarded; storage and
			// ordering problems both come back as a message.
			MetricThresholdConfigurationList.createFromConfigurationsWithTimeSpecification(
					thresholdConfigurationsWithTimeSpecification, storageInfo.getProjectName(),
					storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem())
					.validateConfigurationList();
			return null;
		} catch (StorageException | MetricThresholdConfigurationException e) {
			// Returning the message folds both exception types into the single "invalid" result;
			// null always means valid.
			return e.getMessage();
		}
	}

	/** The entries in this list. */
	private final List<MetricThresholdConfigurationListEntry> entries = new ArrayList<>();

	/**
	 * The entries in this list. It is sorted.
	 */
	public List<MetricThresholdConfigurationListEntry> getEntries() {
		// The live list is returned, so changes made through it bypass addEntry and require
		// validateConfigurationList to be called again.
		return entries;
	}

	/** Appends a new entry to this list. */
	public MetricThresholdConfigurationListEntry addEntry(MetricThresholdConfiguration configuration, Date date) {
		MetricThresholdConfigurationListEntry entry = new MetricThresholdConfigurationListEntry(configuration, date);
		addEntry(entry);
		return entry;
	}

	/** Appends a new entry to this list. */
	public void addEntry(MetricThresholdConfigurationListEntry entry) {
		this.entries.add(entry);
	}

	/**
	 * Must be called whenever the entries in this list are changed. Validates that the entries in this list have
	 * increasing dates.
	 *
	 * @throws MetricThresholdConfigurationException
	 *             if an entry does not have a date set or has a date before its predecessor.
	 */
	public void validateConfigurationList() throws MetricThresholdConfigurationException {
		if (entries.isEmpty()) {
			// if there are no entries the configuration list is valid
			return;
		}

		// The first entry may be undated or dated; only later entries must carry a date.
		MetricThresholdConfigurationListEntry previousEntry = entries.get(0);

		for (int i = 1; i < entries.size(); i++) {
			MetricThresholdConfigurationListEntry currentEntry = entries.get(i);

			// subsequent entries must have a date
			if (!currentEntry.getStartDate().isPresent()) {
				throw new MetricThresholdConfigurationException("Entry must have a start date: " + currentEntry);
			}

			// this way, we do not allow two equal dates.
			if (!currentEntry.doesValidityStartAfter(previousEntry)) {
				throw new MetricThresholdConfigurationException(
						"Entry start date of " + currentEntry + " must be after " + previousEntry);
			}

			previousEntry = currentEntry;
		}
	}

	/**
	 * Returns the configuration corridor that is valid for the given date. Note that there is always a valid
	 * configuration corridor for each date, as there is always at least one entry that does not have an explicitly
	 * defined starting date. Whenever defined, this starting date is older than all possible other starting dates.
	 */
	public MetricThresholdConfigurationCorridor getConfigurationCorridor(Date date) {
		List<MetricThresholdConfigurationCorridor> allCorridors = getAllCorridors();
		// An empty list has no corridor; the assertion fails rather than returning null.
		CCSMAssert.isFalse(allCorridors.isEmpty(), "No corridors exist");

		MetricThresholdConfigurationCorridor matchingCorridor = null;

		// Corridors are ordered by start date, so the last one that is still valid after the date
		// is the one that contains it. For starts [none, Jan, Jun] and a date in March, the first
		// corridor (start none) matches, the second (start Jan) matches, and the loop stops at
		// none beyond, returning the second.
		for (MetricThresholdConfigurationCorridor currentCorridor : allCorridors) {
			if (!currentCorridor.isValidAfter(date)) {
				// not valid anymore, the last one is thus the correct one
				break;
			}

			matchingCorridor = currentCorridor;
		}

		// The first corridor's isValidAfter always returns true, so this can only fail if the loop
		// body never ran.
		CCSMAssert.isNotNull(matchingCorridor, "the first corridor must always match");
		return matchingCorridor;
	}

	/**
	 * Returns the list of corridors in this configuration list.
	 */
	public List<MetricThresholdConfigurationCorridor> getAllCorridors() {
		if (entries.isEmpty()) {
			return Collections.emptyList();
		} else if (entries.size() == 1) {
			// we have the special case that only a single entry exist, so this is the first and the last one of entries
			// that we thus pair with itself.
			return Arrays.asList(
					MetricThresholdConfigurationCorridor.createFromSingleConfiguration(entries.get(0)));
		}

		// we thus have 2 or more entries
		List<MetricThresholdConfigurationCorridor> result = new ArrayList<>();
		// n entries give n-1 corridors, each pairing an entry with its successor. For example, 4
		// entries give 3 corridors: (0,1) first, (1,2), (2,3) last.
		for (int i = 1; i < entries.size(); i++) {
			MetricThresholdConfigurationListEntry previousEntry = entries.get(i - 1);
			MetricThresholdConfigurationListEntry currentEntry = entries.get(i);

			boolean isFirstCorridor = (i == 1);
			boolean isLastCorridor = (i == entries.size() - 1);

			result.add(new MetricThresholdConfigurationCorridor(previousEntry, currentEntry, isFirstCorridor,
					isLastCorridor));
		}
		return result;
	}
}
