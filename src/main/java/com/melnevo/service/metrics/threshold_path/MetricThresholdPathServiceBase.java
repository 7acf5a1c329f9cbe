package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.MetricThresholdTimeCourse;

import java.util.Date;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Base class for services fetching a {@link MetricThresholdTimeCourse}.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "configuration", description = "Metric threshold configuration.", required = true),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "start", description = "Start timestamp of timespan we look for. If omitted the timestamp of the first commit is used."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "end", description = "End timestamp of timespan we look for. If omitted the implicit value of the 't' parameter is used.") })
public abstract class MetricThresholdPathServiceBase extends
		ResourceServiceBase {

	/**
	 * Threshold configuration name parameter.
	 */
	public static final String THRESHOLD_CONFIGURATION_NAME_PARAMETER = "configuration";

	/**
	 * Timespan start date parameter
	 */
	public static final String TIMESPAN_START_DATE_PARAMETER = "start";

	/**
	 * Timespan end date parameter
	 */
	public static final String TIMESPAN_END_DATE_PARAMETER = "end";

	/**
	 * Computes the threshold path (for the given time interval).
	 */
	protected MetricThresholdTimeCourse computeThresholdPath(
			String thresholdConfigurationName,
			MetricThresholdIdentifier thresholdIdentifier,
			Date timeSpanStartDate, Date timeSpanEndDate, Date timeTravelDate)
			throws StorageException, InternalServiceException {
		try {
			return MetricThresholdTimeCourse.createWithinRange(
					thresholdConfigurationName,
					thresholdIdentifier.getGroupName(),
					thresholdIdentifier.getThresholdDisplayName(),
					timeTravelDate, timeSpanStartDate, timeSpanEndDate,
					getServiceInfo());
		} catch (MetricThresholdConfigurationException e) {
			throw new InternalServiceException(
					"Threshold path computation failed for configuration "
							+ thresholdConfigurationName + " with threshold "
							+ thresholdIdentifier.toString(), e);
		}
	}

	/**
	 * Returns the start date of the timespan that has passed with the query or
	 * the date of the first commit in the log.
	 */
	protected static Date getStartDateOfTimespan(HttpQuery query,
			IStorageInfo storageInfo) throws BadRequestException,
			StorageException {
		long specifiedStartTimestamp = query
				.getLongParameter(TIMESPAN_START_DATE_PARAMETER, -1L);
		// Only positive timestamps count; 0, negative values or the default -1 fall back to the
		// oldest repository log entry.
		if (specifiedStartTimestamp > 0) {
			return new Date(specifiedStartTimestamp);
		}

		// The log index is opened with a null history option.
		long firstLogEntryTimestamp = storageInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryLogIndex.class, null)
				.getOldestTimestamp();
		return new Date(firstLogEntryTimestamp);
	}

	/**
	 * Returns the date passed via the 'end' param or the specified time travel
	 * date, if this param was not set.
	 */
	protected static Date getEndDateOfTimespan(HttpQuery query,
			Date timeTravelDate) throws BadRequestException {
		long specifiedEndTimestamp = query
				.getLongParameter(TIMESPAN_END_DATE_PARAMETER, -1L);
		// Any negative end, including the default -1, means "use the time travel date"; 0 is taken
		// as an explicit end.
		if (specifiedEndTimestamp < 0) {
			return timeTravelDate;
		}
		return new Date(specifiedEndTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		return Digester.createMD5Digest(super.generateContentHash(query)
				+ MetricThresholdConfigurationIndex
						.createContentHash(getServiceInfo()));
	}

	/** Returns the date at which time travel to read the metric values is done. */
	protected Date getTimeTravelDate(HistoryAccessOption historyAccessOption) {
		// Without a timestamp in the history option the current time is used.
		return new Date(historyAccessOption.getTimestampOrNow());
	}
}
