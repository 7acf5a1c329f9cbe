/*
 * Serves a GET request reporting how many users were active within each labelled duration in
 * ServiceLoadService.REPORT_DURATIONS. process checks the system status and the HTTP method, then
 * reads every last-activity timestamp from the global UserLastActivityIndex. It counts those
 * timestamps once per duration and serializes the resulting list of UserActivity pairs.
 */
package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.ServiceLoadService;
import org.solmerio.engine.service.shared.EHttpMethod;

/** This service returns historical information about active users over time. */
@ASolmeRioService(id = "user-activity-history", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns historical information about active users.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<UserActivity>", description = "Returns user activity statistics.")
public class UserLastActivityService extends SolmeRioServiceBase {

	/**
	 * Immutable pair of a duration label and the number of users active within that duration.
	 */
	public static class UserActivity {
		private final String since;
		private final int count;

		public UserActivity(String since, int count) {
			this.since = since;
			this.count = count;
		}

		public String getSince() {
			return since;
		}

		public int getCount() {
			return count;
		}
	}

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		getPermissions().checkSystemStatus();
		query.checkMethod(EHttpMethod.GET);
		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class, null);

		// Only the second element of each entry, the timestamp, is kept, because counting needs no
		// user keys.
		List<Long> lastActivityTimestamps = lastActivityIndex.getAllEntries().extractSecondList();

		List<UserActivity> result = new ArrayList<>();
		// Produces one result per duration, in the list's order, and each one scans the full
		// timestamp list.
		for (int i = 0; i < ServiceLoadService.REPORT_DURATIONS.size(); i++) {
			result.add(calculateActiveUsers(
					ServiceLoadService.REPORT_DURATIONS.getFirst(i),
					ServiceLoadService.REPORT_DURATIONS.getSecond(i),
					lastActivityTimestamps));
		}
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Calculates the count of active users within the given duration
	 */
	private static UserActivity calculateActiveUsers(String since, long durationInMilliseconds, List<Long> lastActivityTimestamps) {
		return new UserActivity(since, calculateActiveUsers(durationInMilliseconds, lastActivityTimestamps));
	}

	/** Counts the timestamps that lie within the given duration before now. */
	public static int calculateActiveUsers(long durationInMilliseconds, List<Long> lastActivityTimestamps) {
		// For example, with a clock of 10000 and a duration of 3000 the threshold is 7000. Each
		// call reads the clock again, so the durations in one request may use slightly different
		// reference times.
		long threshold = System.currentTimeMillis() - durationInMilliseconds;
		// The comparison is strict, so a timestamp exactly at the threshold is not counted. The
		// long count is narrowed to int.
		return (int) lastActivityTimestamps.stream().mapToLong(x -> x).filter(x -> x > threshold).count();
	}
}
