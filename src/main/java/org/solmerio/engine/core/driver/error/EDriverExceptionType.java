package org.solmerio.engine.core.driver.error;

/**
 * Kinds of errors of the driver, which loads and runs blocks and processors.
 */
public enum EDriverExceptionType {

	/** No specification for a block of the requested name. */
	MISSING_BLOCK_SPECIFICATION,

	/** The class of a processor could not be found. */
	PROCESSOR_CLASS_NOT_FOUND,

	/** A bundle could not be loaded or started. */
	BUNDLE_LOADING_FAILED,

	/** A class is no valid processor (annotation, interface or constructor missing). */
	INVALID_PROCESSOR_CLASS,

	/** A block specification is inconsistent. */
	INVALID_BLOCK_SPECIFICATION,

	/** The environment of an execution failed. */
	ENVIRONMENT_ERROR
}
