package com.melnevo.index.tracking;

import org.solmerio.engine.index.shared.IndexFinding;

/** Utility methods for finding deltas and tracking. */
public class FindingDeltaUtils {

	/**
	 * Returns the message of the finding with all numbers replaced by "#", so
	 * findings whose message only differs in numbers (e.g. "Method has 45 lines")
	 * are considered equal during tracking.
	 */
	public static String getNormalizedFindingMessage(IndexFinding finding) {
		String message = finding.getMessage();
		if (message == null) {
			// A null message normalizes like an empty one.
			return "";
		}
		// A decimal counts as one number, so "Value 3.5 exceeds 10" becomes "Value # exceeds #".
		return message.replaceAll("\\d+(\\.\\d+)?", "#");
	}
}
