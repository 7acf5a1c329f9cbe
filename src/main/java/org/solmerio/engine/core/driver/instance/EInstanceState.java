package org.solmerio.engine.core.driver.instance;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * States of a processor (and block) instance.
 */
public enum EInstanceState {

	/** Not run (yet). */
	NOT_RUN,

	/** Not run as its condition was false. */
	DISABLED,

	/** Run without error. */
	RUN_SUCCESSFULLY,

	/** Configuration or run failed. */
	FAILED;

	/** The states that mean failure. */
	public static final Set<EInstanceState> FAILED_STATES = Collections.unmodifiableSet(EnumSet.of(FAILED));
}
