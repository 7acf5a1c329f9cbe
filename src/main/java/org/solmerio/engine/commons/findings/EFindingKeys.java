package org.solmerio.engine.commons.findings;

/** Keys of values stored at findings. */
public enum EFindingKeys {

	/** The statement paths leading to the finding. */
	STATEMENT_PATHS;
}
