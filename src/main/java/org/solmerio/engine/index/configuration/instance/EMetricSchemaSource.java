package org.solmerio.engine.index.configuration.instance;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A data source which delivers metrics. The {@link #pathPrefix} is only relevant if there are
 * multiple sources with metrics in one single MelneVo project.
 */
public enum EMetricSchemaSource {

	/** source with code metrics */
	CODE_METRICS(""),

	/** source with non code metrics */
	NON_CODE_METRICS("-non-code-"),

	/** source with findings */
	ISSUE_METRICS("-issues-");

	private final String pathPrefix;

	private EMetricSchemaSource(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

	/**
	 * @return Returns the path prefix which is used to differentiate multiple
	 *         sources in a MelneVo project. Can be the empty string, but not
	 *         <code>null</code>
	 */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/**
	 * Returns whether the given subPath is valid for this metric schema source.
	 *
	 * @param subPath
	 *            The path to the subfolder in the repository which is used for
	 *            analysis. Files which do not exist in this subfolder are not
	 *            relevant for the metric schema.
	 * @return <code>true</code>, if the given sub path is valid for this metric
	 *         schema source
	 */
	public boolean isSubPathValid(String subPath) {
		// An empty prefix, as for CODE_METRICS, accepts every sub path, including null and empty
		// ones.
		if (pathPrefix.isEmpty()) {
			return true;
		}

		// A source with a non-empty prefix needs a sub path that carries that prefix.
		if (StringUtils.isEmpty(subPath)) {
			return false;
		}

		return subPath.startsWith(pathPrefix);
	}

	/**
	 * Determines the metric schema source from the given subpath.
	 * @param subPath
	 *            The path to the subfolder in the repository which is used for
	 *            analysis. Files which do not exist in this subfolder are not
	 *            relevant for the metric schema.
	 */
	public static EMetricSchemaSource determineFromSubPath(String subPath) {
		if (StringUtils.isEmpty(subPath)) {
			return CODE_METRICS;
		}

		// Only the non-empty prefixes are tested and CODE_METRICS is the fallback. For example,
		// "-issues-/x" gives ISSUE_METRICS and "src/main" gives CODE_METRICS, so the result always
		// passes its own isSubPathValid.
		if (subPath.startsWith(NON_CODE_METRICS.getPathPrefix())) {
			return NON_CODE_METRICS;
		}
		if (subPath.startsWith(ISSUE_METRICS.getPathPrefix())) {
			return ISSUE_METRICS;
		}
		return CODE_METRICS;
	}
}
