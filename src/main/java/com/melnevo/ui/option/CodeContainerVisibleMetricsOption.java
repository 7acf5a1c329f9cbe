package com.melnevo.ui.option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option: the metrics the user hid in the metrics table of code containers (code perspective). */
public class CodeContainerVisibleMetricsOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The metrics shown by default (if the user stored no option); all others are hidden by default. */
	public static final Set<String> DEFAULT_VISIBLE_METRICS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"Files", "Lines of Code", "Source Lines of Code", "Clone Coverage", "Findings", "File Size Assessment",
			"Method Length Assessment", "Nesting Depth Assessment", "Comment Completeness Assessment")));

	/** Names of the hidden metrics. */
	@AOptionFieldDescription(description = "Names of the hidden metrics")
	public ArrayList<String> hiddenMetrics = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Only null is rejected; an empty list hides no metric, and names need not appear in
		// DEFAULT_VISIBLE_METRICS or be known at all.
		if (hiddenMetrics == null) {
			return "The hidden metrics must not be null";
		}
		return null;
	}
}
