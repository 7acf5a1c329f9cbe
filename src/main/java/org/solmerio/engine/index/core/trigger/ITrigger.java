package org.solmerio.engine.index.core.trigger;

import java.util.Set;

/**
 * Interface for triggers. A trigger knows its input and output.
 */
public interface ITrigger {

	/** Returns the trigger mode. */
	ETriggerConcurrency getConcurrency();

	/**
	 * Returns the execution order index of this trigger. Triggers with lower
	 * execution order index are processed first.
	 */
	int getExecutionOrderIndex();

	/**
	 * Returns the memory cost expectation for this trigger (relative to base
	 * memory requirements)
	 */
	ETriggerCost getExpectedCost();


	/**
	 * Returns the memory cost expectation summed over all the requirements for
	 * this trigger (relative to base memory requirements)
	 */
	int getExpectedOverallCost();

	/** Returns <code>true</code> if trigger should run to exhaustion. */
	boolean isRunToExhaustion();

	/**
	 * Returns whether the trigger merges its input deltas into a single
	 * revision.
	 */
	boolean isMergeInputDeltas();

	/** Returns if trigger is running periodically. */
	boolean isPeriodic();

	/**
	 * Returns store names this trigger should have read access to.
	 */
	Set<String> getReadStores();

	/**
	 * Return the set of stores for which previous commits can be read using
	 * r-prev.
	 */
	Set<String> getReadOnlyPreviousStores();

	/**
	 * Returns store names this trigger should have write access to.
	 */
	Set<String> getWriteStores();

	/** Returns store names that this trigger (indirectly) can write to. */
	Set<String> getTransitiveWriteStores();

	/**
	 * Returns store names that act as write-blocking-read-stores for this
	 * trigger.
	 */
	Set<String> getTransitiveWriteBlockingReadStores();

	/** Returns if the scheduler should reschedule this trigger on error. */
	boolean isRescheduleOnError();

	/**
	 * Returns the number of seconds to wait before this trigger can be
	 * rescheduled.
	 */
	int getRescheduleDelaySeconds();

	/**
	 * Sets number of seconds to wait before this trigger can be rescheduled.
	 */
	void setRescheduleDelaySeconds(int seconds);

	/** Returns trigger's scheduler action after it has been executed. */
	EPostTriggerSchedulerAction getPostTriggerSchedulerAction();

	/**
	 * Returns the offset used by the store writer for the commit timestamp. A
	 * value of 0 means that the actual commit timestamp is used.
	 */
	int getWriteCommitTimestampOffset();
}
