package org.solmerio.engine.html_presentation.chart;

/**
 * The time resolution.
 */
public enum ETimeResolution {
	/**
	 * The enum declares no constants, so no value of this type can exist.
	 */
	;

}
