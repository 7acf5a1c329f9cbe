package com.melnevo.index.testgap;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.color.ColorUtils;

/**
 * Different test gap states that can ultimately be mapped to colors and
 * assessments.
 */
public enum ETestGapState {
	/**
	 * Constructor order is short description, long description, then color.
	 */
	EXECUTED("Executed", "Was executed at least once within the time range", ETrafficLightColor.GREEN.getHexValue()),
	NOT_EXECUTED("Not executed", "Not executed within the time range", ColorUtils.toHtmlString(Color.GRAY)),
	TESTED_CHURN("Tested churn", "Was tested after the latest modification",
			ETrafficLightColor.GREEN.getHexValue()),
	UNTESTED_CHANGE("Untested modification",
			"Method existed at the baseline and was not tested after its latest modification",
			ColorUtils.toHtmlString(Color.ORANGE)),
	UNTESTED_ADDITION("Untested addition",
			"Method was added after the baseline and was not tested after its latest modification",
			ETrafficLightColor.RED.getHexValue()),
	UNCHANGED("Unchanged", "Was not changed since the baseline", ColorUtils.toHtmlString(Color.GRAY)),
	/**
	 * Placeholder state with empty descriptions; it is in neither tree-map list.
	 */
	NA("", "", ColorUtils.toHtmlString(Color.GRAY)),

	;

	/**
	 * The states that are used to distinguish methods changed in the time range
	 * when displayed in a tree-map.
	 */
	public static final List<ETestGapState> TEST_GAP_TREE_MAP_STATES = Arrays.asList(TESTED_CHURN, UNTESTED_CHANGE,
			UNTESTED_ADDITION, UNCHANGED);
	/** The states that are used when displaying coverage in a tree map */
	public static final List<ETestGapState> EXECUTION_TREE_MAP_STATES = Arrays.asList(NOT_EXECUTED, EXECUTED);

	private final String longDescription;

	private final String shortDescription;

	private final String color;

	/** Constructor */
	private ETestGapState(String shortDescription, String longDescription, String color) {
		this.longDescription = longDescription;
		this.shortDescription = shortDescription;
		this.color = color;
	}

	/**
	 * Returns the long description of the untested methods state
	 */
	public String getLongDescription() {
		return longDescription;
	}

	/** Returns the short description of the untested methods state */
	public String getShortDescription() {
		return shortDescription;
	}

	/** Returns the color with which this state is associated */
	public String getColor() {
		return color;
	}
}
