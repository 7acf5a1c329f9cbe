package com.melnevo.service.external.input;

import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.string.StringUtils;

/** JSON-bean for all the findings of a single file. */
class ExternalFindingFileData {

	/** List of findings in the file. */
	private ExternalFindingData[] findings;

	/**
	 * Path of the file for which the findings with respect to the content apply. The path
	 * is relative to the repository's root directory, and uses forward slashes (/) even
	 * on Windows.
	 */
	private String path;

	/**
	 * The full content of the file, as retrieved from the version control system. This
	 * parameter is optional. It allows providing the content as one huge string. This is
	 * only useful if the same content should be tested in multiple ways. For that,
	 * multiple entries in the findings array should be added and the content should only
	 * be specified in the first entry.
	 */
	private String content;

	/**
	 * Throws an exception if this object is not (sufficiently) filled.
	 *
	 * @throws BadRequestException
	 *             thrown when the object is not valid
	 */
	public void validate() throws BadRequestException {
		// The path is checked first; a file with no findings array passes, because getFindings
		// returns an empty array.
		if (StringUtils.isEmpty(getPath())) {
			throw new BadRequestException("The finding path may not be empty/null!");
		}
		for (ExternalFindingData finding : getFindings()) {
			finding.validate();
		}
	}

	/** @see #findings */
	public ExternalFindingData[] getFindings() {
		// A missing findings array is treated as empty, so callers can loop over the result
		// without a null check.
		if (findings == null) {
			return new ExternalFindingData[0];
		}
		return findings;
	}

	/** @see #path */
	public String getPath() {
		return path;
	}

	/** @see #content */
	public String getContent() {
		return content;
	}

}
