package org.solmerio.engine.index.core.trigger;

/**
 * The kinds of triggers a job can run.
 */
public enum ETriggerType {

	/** A {@link BlockTrigger}, executing a block specification. */
	BLOCK,

	/** A {@link PrivilegedTriggerBase}, implemented in Java. */
	PRIVILEGED
}
