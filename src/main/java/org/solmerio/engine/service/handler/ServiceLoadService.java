package org.solmerio.engine.service.handler;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.ServiceLoadIndex.ServiceLoadEntry;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Reports the service load: for each of the {@link #REPORT_DURATIONS}, the
 * average and the maximum number of service calls per minute.
 */
public class ServiceLoadService extends SolmeRioServiceBase {

	/** Milliseconds per hour. */
	private static final long HOUR_MILLIS = 3600 * 1000L;

	/** The durations reported (label and length in milliseconds). */
	public static final PairList<String, Long> REPORT_DURATIONS = new PairList<>();

	static {
		REPORT_DURATIONS.add("last hour", HOUR_MILLIS);
		REPORT_DURATIONS.add("last day", 24 * HOUR_MILLIS);
		REPORT_DURATIONS.add("last week", 7 * 24 * HOUR_MILLIS);
		// The month is fixed at 30 days, 30 * 24 * 3,600,000 = 2,592,000,000 ms, which exceeds the
		// int range; HOUR_MILLIS being a long keeps the product exact.
		REPORT_DURATIONS.add("last month", 30 * 24 * HOUR_MILLIS);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkSystemStatus();
		query.checkMethod(EHttpMethod.GET);

		long now = System.currentTimeMillis();
		long longest = 0;
		// Only the longest duration is looked up, so one index read serves all durations and each
		// duration filters the same list below.
		for (Long duration : REPORT_DURATIONS.extractSecondList()) {
			longest = Math.max(longest, duration);
		}
		List<ServiceLoadEntry> entries = openGlobalIndex(ServiceLoadIndex.class, null)
				.getLoadEntriesSince(now - longest);

		List<ServiceLoad> result = new ArrayList<>();
		// The result keeps the order of REPORT_DURATIONS, shortest first.
		for (int i = 0; i < REPORT_DURATIONS.size(); i++) {
			result.add(new ServiceLoad(REPORT_DURATIONS.getFirst(i), entries, now - REPORT_DURATIONS.getSecond(i)));
		}
		return serializeObjectToHttp(result, query);
	}

	/** The load within one reported duration. */
	public static class ServiceLoad {

		/** The label of the duration. */
		private final String since;

		/** Average calls per recorded minute. */
		private final double averageCallsPerMinute;

		/** Maximum calls in one minute. */
		private final int maxCallsPerMinute;

		/** Aggregates the entries of the hours starting after the threshold (the current hour included). */
		private ServiceLoad(String since, List<ServiceLoadEntry> entries, long threshold) {
			this.since = since;
			// Rounds the threshold down to a full hour, e.g. 5,400,000 ms (1.5 h) becomes
			// 3,600,000, so entries stamped from 1 h on count in full.
			long hourThreshold = (threshold / HOUR_MILLIS) * HOUR_MILLIS;
			int minutes = 0;
			int sum = 0;
			int max = 0;
			for (ServiceLoadEntry entry : entries) {
				if (entry.getTimestamp() >= hourThreshold) {
					minutes += entry.getMinutesRecorded();
					sum += entry.getSumServiceCalls();
					max = Math.max(max, entry.getMaxServiceCalls());
				}
			}
			// With no recorded minutes the average is 0 instead of NaN or infinity.
			averageCallsPerMinute = minutes == 0 ? 0 : (double) sum / minutes;
			maxCallsPerMinute = max;
		}
	}
}
