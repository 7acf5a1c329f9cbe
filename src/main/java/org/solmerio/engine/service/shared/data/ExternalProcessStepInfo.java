package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.lib.commons.assessment.Assessment;

/**
 * Information about a non-code process artifact.
 */
public class ExternalProcessStepInfo implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** Default value of the count. */
	private static final int COUNT_DEFAULT_VALUE = 1;

	/** The path name for external process steps. */
	public static final String PROCESS_PATH_NAME = "-non-code-";

	/** The prefix for a process path. */
	public static final String PROCESS_PATH_PREFIX = ExternalProcessConstants.PROCESS_PATH_PREFIX;

	/** The description. Maybe <code>null</code>. */
	private final String description;

	/**
	 * The count. Maybe <code>null</code>, see {@link #getCountOrDefault()}.
	 */
	private final Integer count;

	/** The assessment. */
	private final Assessment assessment;

	/** The time info. */
	private final double time;

	/**
	 * Constructor.
	 * 
	 * @param description
	 *            the description.
	 * @param count
	 *            the count.
	 * @param assessment
	 *            the assessment.
	 * @param time
	 *            the time.
	 */
	public ExternalProcessStepInfo(String description, Integer count,
			Assessment assessment, double time) {
		this.description = description;
		this.count = count;
		this.assessment = assessment;
		this.time = time;
	}

	/**
	 * Returns the description. May be <code>null</code>.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the assessment.
	 */
	public Assessment getAssessment() {
		return assessment;
	}

	/** Returns the time. */
	public double getTime() {
		return time;
	}

	/**
	 * Returns the count or, if it is <code>null</code>, returns
	 * {@value #COUNT_DEFAULT_VALUE}.
	 */
	public int getCountOrDefault() {
		// A missing count is treated as 1, so a step without an explicit count still counts once.
		if (count == null) {
			return COUNT_DEFAULT_VALUE;
		}
		return count;
	}

	/**
	 * Returns <code>true</code> if the given path refers denotes a process
	 * step. This takes care of the special {@link #PROCESS_PATH_NAME} and works
	 * with prefixed names as well.
	 */
	public static boolean isProcessArtifactPath(String uniformPath) {
		if (uniformPath == null) {
			return false;
		}
		// Matches either the exact special name or any path starting with the shared prefix; null
		// never matches.
		return PROCESS_PATH_NAME.equals(uniformPath)
				|| uniformPath.startsWith(PROCESS_PATH_PREFIX);
	}
}
