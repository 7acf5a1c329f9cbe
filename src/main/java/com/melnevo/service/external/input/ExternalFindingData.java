package com.melnevo.service.external.input;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/** JSON-bean for a single finding. */
class ExternalFindingData {

	/** ID of the type of finding, for example "PMD-UnusedVariable". */
	private String findingTypeId;

	/** Brief description of the finding. */
	private String message;

	/**
	 * Optional assessment of the finding, whether it violates the quality criteria of
	 * the code base. Defaults to {@link ETrafficLightColor#YELLOW}.
	 */
	private ETrafficLightColor assessment = null;

	/** Optional character offset (inclusive) where the finding starts. */
	private Integer startOffset = null;

	/** Optional character offset (exclusive) where the finding ends. */
	private Integer endOffset = null;

	/**
	 * Optional line number (inclusive) where the finding starts. Lines start counting
	 * with 1.
	 */
	private Integer startLine = null;

	/**
	 * Optional line number (exclusive) where the finding ends. Lines start counting with
	 * 1.
	 */
	private Integer endLine = null;

	/** Optional identifier for the finding, such as a rule ID */
	private String identifier;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "ExternalFindingData [findingTypeId=" + findingTypeId + ", message=" + message + ", assessment="
				+ assessment + ", startOffset=" + startOffset + ", endOffset=" + endOffset + ", startLine=" + startLine
				+ ", endLine=" + endLine + "]";
	}

	/** @see #findingTypeId */
	public String getFindingTypeId() {
		return findingTypeId;
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #assessment */
	public ETrafficLightColor getAssessment() {
		// A missing assessment is reported as YELLOW, so callers never see null.
		if (assessment == null) {
			return ETrafficLightColor.YELLOW;
		}
		return assessment;
	}

	/** @see #startOffset */
	public Integer getStartOffset() {
		return startOffset;
	}

	/** @see #endOffset */
	public Integer getEndOffset() {
		return endOffset;
	}

	/** @see #startLine */
	public Integer getStartLine() {
		return startLine;
	}

	/** @see #endLine */
	public Integer getEndLine() {
		return endLine;
	}

	/** @see #identifier */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Throws an exception if this object is not (sufficiently) filled.
	 *
	 * @throws BadRequestException
	 *             thrown when the object is not valid
	 */
	public void validate() throws BadRequestException {
		// Checks run in order, and the first failure is reported together with the whole finding
		// for context.
		if (StringUtils.isEmpty(findingTypeId)) {
			throw new BadRequestException(
					"The finding's attribute findingTypeId may not be empty/null! (" + toString() + ")");
		}
		if (StringUtils.isEmpty(message)) {
			throw new BadRequestException("The finding's message may not be empty! (" + toString() + ")");
		}
		// Offsets must come as a pair: a finding with only a start or only an end offset is
		// rejected. Line numbers get no such check.
		if ((startOffset == null) && (endOffset != null) || (startOffset != null) && (endOffset == null)) {
			throw new BadRequestException("When using finding offsets, both need to be non-null! (" + toString() + ")");
		}
	}

}
