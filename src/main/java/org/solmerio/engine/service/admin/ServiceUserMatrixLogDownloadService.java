/*
 * Writes a semicolon-separated matrix that counts service calls per user from the service log.
 * Each log entry's target is reduced to a service name, and calls are tallied per service and user
 * in a TwoDimHashMap. The columns come from every key of the global UserIndex, so calls are
 * counted only for known users. Unlike the structured downloads, this service does not read
 * detailed log entries.
 */
package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.ShortServiceLog;
import org.solmerio.engine.service.timestamped.FilteredLogIndexWrapperBase;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.predicate.IPredicate;
import org.solmerio.lib.commons.predicate.PredicateUtils;

@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the user-service-matrix as a file.")
public class ServiceUserMatrixLogDownloadService
		extends LogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	private static final String DELIMITER = ";";

	/**
	 * The lazy match removes "p/" up to the next slash, e.g. "p/alpha/metrics/x" becomes
	 * "metrics/x". replaceAll removes every such occurrence, not only a leading one.
	 */
	private static final Pattern REMOVE_PROJECT_PREFIX_PATTERN = Pattern.compile("p/.*?/");
	/**
	 * This then removes everything from a slash to the end when that tail contains no dot, so
	 * "metrics/x" and "metrics/sub/x" both become "metrics", while "metrics/a.b" is left
	 * unchanged.
	 */
	private static final Pattern REMOVE_REST_OF_PATH_PATTERN = Pattern.compile("/[^.]*$");

	/** {@inheritDoc} */
	@Override
	protected void writeEntries(FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog> index,
			PrintWriter writer, List<ShortServiceLog> logEntries) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		List<String> usernames = userIndex.getAllKeys();

		TwoDimHashMap<String, String, Integer> userServiceMatrix = createServiceUserMatrix(logEntries, usernames);

		// The header row is "Target/User" followed by one column per username, in the order
		// getAllKeys returned them. The rows reuse that same list, so the cells line up with the
		// header.
		writer.print("Target/User");
		for (String username : usernames) {
			writer.print(DELIMITER + username);
		}
		writer.println();
		// A row exists only for services with at least one call by a known user.
		for (String serviceName : userServiceMatrix.getFirstKeys()) {
			writer.print(serviceName);
			for (String username : usernames) {
				writer.print(DELIMITER + userServiceMatrix.getValue(serviceName, username));
			}
			writer.println();
		}

	}

	private TwoDimHashMap<String, String, Integer> createServiceUserMatrix(List<ShortServiceLog> logEntries,
			List<String> usernames) {
		TwoDimHashMap<String, String, Integer> serviceUserMatrix = new TwoDimHashMap<>();
		for (ShortServiceLog singleEntry : logEntries) {
			String service = singleEntry.getTarget();
			service = REMOVE_PROJECT_PREFIX_PATTERN.matcher(service).replaceAll("");
			service = REMOVE_REST_OF_PATH_PATTERN.matcher(service).replaceAll("");
			String username = singleEntry.getUsername();
			if (!usernames.contains(username)) {
				// calls logged without user ("anonymous") or before authentication have no column
				continue;
			}
			// On the first call seen for a service, every user column is set to 0, so the unboxing
			// getValue on the next step and the row output always find a value.
			if (!serviceUserMatrix.containsKey(service, username)) {
				for(String key : usernames) {
					serviceUserMatrix.putValue(service, key, 0);
				}
			}
			serviceUserMatrix.putValue(service, username, serviceUserMatrix.getValue(service, username) + 1);
		}
		return serviceUserMatrix;
	}

	/** {@inheritDoc} */
	@Override
	protected FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog> getLogIndex(ELogLevel minLogLevel,
			String project) throws StorageException {

		FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog> wrapper = new FilteredLogIndexWrapperBase<ShortServiceLog, DetailedServiceLog>(
				openGlobalIndex(ServiceLogIndex.class, null), minLogLevel, project) {

			@Override
			public IPredicate<ShortServiceLog> getFilterPredicate() {
				// No project filter is applied here, unlike in ServiceLogDownloadService, although
				// the wrapper still receives minLogLevel and project.
				return PredicateUtils.createAllContainingPredicate();
			}
		};

		return wrapper;
	}
}
