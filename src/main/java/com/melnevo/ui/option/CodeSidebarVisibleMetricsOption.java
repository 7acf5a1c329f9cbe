package com.melnevo.ui.option;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option: the metrics the user hid in the sidebar of the code perspective. */
public class CodeSidebarVisibleMetricsOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Names of the hidden metrics. */
	@AOptionFieldDescription(description = "Names of the hidden metrics")
	public ArrayList<String> hiddenMetrics = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Only null is rejected; an empty list hides no metric, and duplicate or unknown names are
		// accepted.
		if (hiddenMetrics == null) {
			return "The hidden metrics must not be null";
		}
		return null;
	}
}
