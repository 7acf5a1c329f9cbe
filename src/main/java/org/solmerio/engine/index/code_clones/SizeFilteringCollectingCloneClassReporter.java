package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.code_clones.index.report.CollectingCloneClassReporter;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * {@link CollectingCloneClassReporter} variant which excludes clone classes
 * exceeding a size limit. It only filters by number of clones.
 * 
 */
public class SizeFilteringCollectingCloneClassReporter extends CollectingCloneClassReporter {

	/** The size limit that is enforced. */
	private final int cloneClassSizeLimit;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/**
	 * Whether we already logged a warning about excluded frequent clones. This
	 * warning is displayed at most once.
	 */
	private boolean loggedWarning = false;

	/**
	 * Constructor.
	 * 
	 * @param cloneClassSizeLimit
	 *            filters clone classes exceeding this limit.
	 */
	protected SizeFilteringCollectingCloneClassReporter(int cloneClassSizeLimit,
			ISolmeRioLogger logger) {
		this.cloneClassSizeLimit = cloneClassSizeLimit;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldReport(int normalizedLength,
			int numberOfClones) {
		// The limit is inclusive. With a limit of 10, a class with 10 clones is reported and one
		// with 11 is not.
		if (numberOfClones > cloneClassSizeLimit) {
			// The warning is issued at most once per reporter instance. Later oversized classes
			// are skipped silently.
			if (!loggedWarning) {
				loggedWarning = true;
				logger.warn("Ignored very frequent clone with " + numberOfClones
						+ " instances, exceeding the current limit of " + cloneClassSizeLimit
						+ " configured in the analysis profile. This is only logged for "
						+ "for the first clone exceeding the limit.");
			}
			return false;
		}
		return true;
	}
}
