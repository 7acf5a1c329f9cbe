/*
 * Holds a project's list of threshold configurations, each tied to a timestamp, baseline or
 * revision. The storage-aware validation resolves every entry to a day using the project's
 * baseline and revision indexes, rejects repeated days, and sorts the list in place. It then
 * passes the list to MetricThresholdConfigurationList for the remaining checks. Dates must be
 * evaluated first, because getEvaluatedDate and compareTo throw IllegalStateException on an entry
 * that was never evaluated.
 */
package com.melnevo.index.thresholds;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationList;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.ACustomTypeOption;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Option to configure metric threshold configurations for a project.
 */
public class ProjectThresholdConfigurationsOption implements IOptionWithStorageAwareValidation {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_NAME = "threshold.configurations";
	public static final String OPTION_DESCRIPTION = "Threshold Configuration List";

	/**
	 * Null means the project never set a list, and ProjectThresholdConfigurationUtils then uses
	 * "Melnevo Default" as the only entry.
	 */
	@ACustomTypeOption
	@AOptionFieldDescription(description = "Threshold configuration list")
	public List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification = null;

	@Override
	public String validate() {
		// The checks need storage indexes, so they happen only in the storage-aware overload.
		return null;
	}

	@Override
	public String validate(IStorageInfo serviceInfo) {
		CCSMAssert.isNotNull(thresholdConfigurationsWithTimeSpecification, "Must not be null if set from the UI");

		try {
			evaluateDates(serviceInfo);
			ensureDatesUnique();
			sortEntriesByDate();
		} catch (StorageException | MetricThresholdConfigurationException e) {
			// Unknown baselines or revisions and repeated dates are returned as the validation
			// message instead of being thrown.
			return e.getMessage();
		}

		return MetricThresholdConfigurationList
				.areConfigurationsWithTimeSpecificationValid(thresholdConfigurationsWithTimeSpecification, serviceInfo);
	}

	/**
	 * Evaluates the date of all entries in
	 * {@link #thresholdConfigurationsWithTimeSpecification} based on their
	 * timestamp, baseline or revision.
	 */
	protected void evaluateDates(IStorageInfo serviceInfo) throws StorageException {
		BaselineIndex baselineIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(BaselineIndex.class, null);
		RepositoryRevisionIndex revisionIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryRevisionIndex.class, null);
		for (MetricThresholdConfigurationWithTimeSpecification entry : thresholdConfigurationsWithTimeSpecification) {
			entry.evaluateDate(baselineIndex, revisionIndex);
		}
	}

	/**
	 * Checks that the dates to which the entries in
	 * {@link #thresholdConfigurationsWithTimeSpecification} apply are unique.
	 */
	protected void ensureDatesUnique() throws MetricThresholdConfigurationException {
		Set<Date> usedDates = new HashSet<>();
		for (MetricThresholdConfigurationWithTimeSpecification configurationWithTimeSpecification : thresholdConfigurationsWithTimeSpecification) {
			Date date = configurationWithTimeSpecification.getEvaluatedDate();
			// Dates are truncated to the start of the day, so entries at 09:00 and 17:00 on the
			// same day collide. Neutral entries evaluate to null, which HashSet also stores, so
			// two neutral entries collide too.
			if (usedDates.contains(date)) {
				throw new MetricThresholdConfigurationException("Date is used multiple times: " + date);
			}
			usedDates.add(date);
		}
	}

	/** Orders the entries in {@link #thresholdConfigurationsWithTimeSpecification} by date. */
	protected void sortEntriesByDate() {
		// This sorts the field's own list, with the neutral entry first and then ascending dates.
		Collections.sort(thresholdConfigurationsWithTimeSpecification);
	}

}
