package org.solmerio.engine.sourcecode.coverage;

/** Coverage state of a source line, ordered from least to most covered. */
public enum ELineCoverage {

	/** The line is coverable but was not executed. */
	NOT_COVERED,

	/** The line was executed, but not all of its parts/branches. */
	PARTIALLY_COVERED,

	/** The line was executed completely. */
	FULLY_COVERED;
}
