package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.List;

/** Options of the dataflow analyses: identifiers to filter and which findings to report. */
public class DataflowConfiguration {

	/** Identifiers (e.g. of assertion methods) after which findings on a variable are filtered. */
	private final List<String> identifierBasedFilters = new ArrayList<>();

	/** Whether unused parameters of static and private methods are reported. */
	private final boolean reportUnusedStaticAndPrivateMethodParameters = true;

	/** Returns the identifiers of the identifier based false positive filter (empty if none). */
	public List<String> getIdentifierBasedFilters() {
		// The list starts empty. The live list is returned, so callers fill it by adding to it.
		return identifierBasedFilters;
	}

	/** Returns whether unused parameters of static and private methods are reported. */
	public boolean shouldReportUnusedStaticAndPrivateMethodParameters() {
		// This is fixed to true, and nothing in this class can change it.
		return reportUnusedStaticAndPrivateMethodParameters;
	}
}
