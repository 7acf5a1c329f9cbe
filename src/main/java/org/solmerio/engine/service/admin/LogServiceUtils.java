package org.solmerio.engine.service.admin;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.index.ShortServiceLog;
import org.solmerio.lib.commons.predicate.IPredicate;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for the log services. */
public class LogServiceUtils {

	/** Parameter for the minimal severity. */
	private static final String MIN_SEVERITY_PARAMETER = "min-severity";

	/** Parameter for the project. */
	private static final String PROJECT_PARAMETER = "project";

	/** Project parameter value selecting all projects. */
	private static final String ALL_PROJECTS = "All Projects";

	/** Returns the minimal log level given by the "min-severity" parameter (info, warn, error; default info). */
	public static ELogLevel getMinLogLevel(HttpQuery query) throws BadRequestException {
		String severity = query.getStringParameter(MIN_SEVERITY_PARAMETER);
		// A missing or empty parameter gives INFO.
		if (StringUtils.isEmpty(severity)) {
			return ELogLevel.INFO;
		}
		// Trimmed and upper-cased first, so " warn " is accepted; any other value is rejected as a
		// bad request.
		switch (severity.trim().toUpperCase()) {
		case "INFO":
			return ELogLevel.INFO;
		case "WARN":
			return ELogLevel.WARN;
		case "ERROR":
			return ELogLevel.ERROR;
		default:
			throw new BadRequestException("Invalid severity: " + severity);
		}
	}

	/** Returns the project given by the "project" parameter or null for all projects. */
	public static String getProject(HttpQuery query) {
		String project = query.getStringParameter(PROJECT_PARAMETER);
		// "All Projects" is matched exactly. Null means no project filter.
		if (StringUtils.isEmpty(project) || ALL_PROJECTS.equals(project)) {
			return null;
		}
		return project;
	}

	/** Returns a predicate selecting the service calls to the given project. */
	public static IPredicate<ShortServiceLog> getServiceLogProjectFilterPredicate(String project) {
		// The trailing slash in the prefix keeps project "foo" from matching targets under
		// "p/foobar/". Entries with a null target never match.
		String prefix = "p/" + project + "/";
		return entry -> entry.getTarget() != null && entry.getTarget().startsWith(prefix);
	}

	/** Returns a predicate selecting the worker runs of the given project. */
	public static IPredicate<ShortWorkerLog> getWorkerLogProjectFilterPredicate(String project) {
		// Entries with a null project name never match; the given project must not be null.
		return entry -> project.equals(entry.getProjectName());
	}
}
