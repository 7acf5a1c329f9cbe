/*
 * Splits a request target into an optional project name and the rest of the path, and records the
 * outcome of a service call in the log indexes. writeServiceLog counts errors and warnings from
 * the recording logger and builds a short entry. It attaches detailed messages only when something
 * went wrong, and stores a critical-event entry when a message is given. It then writes the
 * service log if the log level allows. Storage failures in either index are logged here and not
 * passed to the caller.
 */
package org.solmerio.engine.service.handler;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.run.RecordingLogger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.DetailedServiceLog;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.ShortCriticalEventLog;
import org.solmerio.engine.service.index.ShortServiceLog;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for the service handler.
 * 
 */
public class ServiceHandlerUtils {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(ServiceHandlerUtils.class);

	/**
	 * Determines which project is dealt with based in the target URL. Returns
	 * null as the project name if no project is referenced in the target e.g
	 * the /p/ prefix is missing
	 */
	public static Pair<String, String> determineProject(String target) throws ServiceNotFoundException {
		// An empty target becomes the index page, so it takes the no-project branch below.
		if (StringUtils.isEmpty(target)) {
			target = "index.html";
		}
		if (!target.startsWith("p/")) {
			return new Pair<>(null, target);
		}

		// The limit of 2 keeps later slashes in the path: "p/demo/a/b.html" gives ("demo",
		// "a/b.html"), while "p/demo" has no second part and throws.
		String[] parts = StringUtils.stripPrefix(target, "p/").split("/", 2);
		if (parts.length < 2) {
			throw new ServiceNotFoundException("No project found after project prefix!");
		}
		return new Pair<>(parts[0], parts[1]);
	}

	/** Writes the service log (if enabled through logLevel) */
	public static void writeServiceLog(String target, HttpServletRequest request, String username,
			RecordingLogger logger, EHttpMethod method, String criticalEventMessage, ServiceLogIndex serviceLogIndex,
			CriticalEventLogIndex criticalEventLogIndex, ELogLevel logLevel, boolean includeUser) {

		int errorCount = logger.getMessageCount(ELogLevel.ERROR);
		int warningCount = logger.getMessageCount(ELogLevel.WARN);

		long now = DateUtils.getNow().getTime();
		ShortServiceLog shortServiceLog = new ShortServiceLog(now, target,
				method, username, HttpRequestUtils.createParameterString(request),
				errorCount, warningCount);

		DetailedServiceLog detailedServiceLog = null;
		// Clean calls get null detail in both indexes; messages are kept only when at least one
		// error or warning was recorded.
		if (errorCount > 0 || warningCount > 0) {
			detailedServiceLog = new DetailedServiceLog(now, logger.getMessages());
		}

		// The critical-event entry is written whatever the log level is, and it uses the entry
		// built above, so it carries the real username even when includeUser is false.
		if (criticalEventMessage != null) {
			try {
				criticalEventLogIndex.insertLog(new ShortCriticalEventLog(
						shortServiceLog, criticalEventMessage),
						detailedServiceLog);
			} catch (StorageException e) {
				LOGGER.error(
						"Error writing critical event log: " + e.getMessage(), e);
			}
		}

		if (shouldWriteLog(errorCount, warningCount, logLevel)) {
			// A new entry is built instead of changing the existing one, because the
			// critical-event log already holds the original.
			if (!includeUser) {
				username = "anonymous";
				shortServiceLog = new ShortServiceLog(now, target,
						method, username,
						HttpRequestUtils.createParameterString(request),
						errorCount, warningCount);
			}
			try {
				serviceLogIndex.insertLog(shortServiceLog, detailedServiceLog);
			} catch (StorageException e) {
				LOGGER.error("Error writing service log: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Whether the given log should written according to the given log level and
	 * the number of errors and warnings
	 */
	private static boolean shouldWriteLog(int errorCount, int warningCount,
			ELogLevel logLevel) {
		// Example: under WARN, a call with 0 errors and 2 warnings is written, but under ERROR it
		// is not; any level not listed here writes every call.
		switch (logLevel) {
		case OFF:
		case FATAL:
			return false;
		case WARN:
			return errorCount > 0 || warningCount > 0;
		case ERROR:
			return errorCount > 0;
		default:
			return true;
		}
	}

}
