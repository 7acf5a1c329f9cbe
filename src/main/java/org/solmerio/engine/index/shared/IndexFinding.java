package org.solmerio.engine.index.shared;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;

/** A finding as stored in the findings index, with the timestamp of the analysis that created it. */
public class IndexFinding extends DetachedFinding {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Separator between category and group in type IDs. */
	private static final String TYPE_ID_SEPARATOR = "/";

	/** The timestamp of the analysis that produced this finding. */
	private long analysisTimestamp;

	/** Constructor. */
	public IndexFinding(String groupName, String categoryName, String message, ElementLocation location) {
		// This constructor leaves analysisTimestamp at 0 until setAnalysisTimestamp is called.
		super(groupName, categoryName, message, location);
	}

	/** Creates an index finding from the given finding and analysis timestamp. */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp) {
		super(finding);
		this.analysisTimestamp = analysisTimestamp;
	}

	/** Creates the type ID of findings of the given category and group. */
	public static String makeFindingTypeId(String categoryName, String groupName) {
		// Example: category "Structure" and group "Long Methods" give "Structure/Long Methods".
		return categoryName + TYPE_ID_SEPARATOR + groupName;
	}

	/** Returns the type ID, which is derived from category and group. */
	public String getTypeId() {
		// The type ID is not stored; it is built from category and group on each call.
		return makeFindingTypeId(getCategoryName(), getGroupName());
	}

	/** Returns the timestamp of the analysis that produced this finding. */
	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	/** Sets the timestamp of the analysis that produced this finding. */
	public void setAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
	}
}
