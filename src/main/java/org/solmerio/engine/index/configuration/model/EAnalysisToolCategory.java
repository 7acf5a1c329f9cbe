package org.solmerio.engine.index.configuration.model;

/** Categories of analysis tools. */
public enum EAnalysisToolCategory {

	/** Static analysis of source code. */
	STATIC_SOURCE_CODE_ANALYSIS("Static Source Code Analysis"),

	/** Static analysis of byte code. */
	STATIC_BYTE_CODE_ANALYSIS("Static Byte Code Analysis"),

	/** Compiler warnings. */
	COMPILER_WARNINGS("Compiler Warnings"),

	/** Test coverage. */
	TEST_COVERAGE("Test Coverage"),

	/** The internal analyses. */
	INTERNAL("Internal");

	/** The display name. */
	private final String name;

	/** Constructor. */
	private EAnalysisToolCategory(String name) {
		// getName returns this display text, while name() still gives the constant identifier.
		this.name = name;
	}

	/** Returns the display name. */
	public String getName() {
		return name;
	}
}
