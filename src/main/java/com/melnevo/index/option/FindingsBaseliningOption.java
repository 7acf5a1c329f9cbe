package com.melnevo.index.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option selecting the baseline the findings perspective compares against. */
public class FindingsBaseliningOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the selected baseline; empty if findings are not compared to a baseline. */
	@AOptionFieldDescription(description = "The baseline the findings are compared against")
	public String baselineName = "";

	/** Whether only findings added since the baseline are shown. */
	@AOptionFieldDescription(description = "Show only findings added since the baseline")
	public boolean showOnlyAddedFindings = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// A null or whitespace-only name counts as no baseline. Returns null when valid, otherwise
		// the message to show.
		if (showOnlyAddedFindings && (baselineName == null || baselineName.trim().isEmpty())) {
			return "A baseline must be selected to show only added findings.";
		}
		return null;
	}
}
