package org.solmerio.engine.index.shared;

/** Constants for process artifacts uploaded from external tools (e.g. build or review steps). */
public class ExternalProcessConstants {

	/** Prefix of the uniform paths of process artifacts, separating them from code. */
	public static final String PROCESS_PATH_PREFIX = "-process-";
}
