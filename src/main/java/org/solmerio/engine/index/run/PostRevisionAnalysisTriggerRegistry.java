package org.solmerio.engine.index.run;

import java.util.Set;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;

/**
 * This registry stores all triggers that are executed after analyzing a revision, so there is no need to clutter the
 * {@link Scheduler} class with managing looking up which of the triggers should be executed in which analysis step. In
 * addition, a {@link PostRevisionAnalysisTriggerBase} implementation that is not known to the Melnevo core can
 * register itself over this class.
 */
public class PostRevisionAnalysisTriggerRegistry {

	/** Instance of the singleton. */
	private static PostRevisionAnalysisTriggerRegistry instance;

	/**
	 * Stores the triggers that are run in every analysis state.
	 */
	private final SetMap<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> triggerMap = new SetMap<>();

	/**
	 * Creates an empty registry.
	 */
	private PostRevisionAnalysisTriggerRegistry() {
		// do nothing
	}

	/** Gives access to the global instance of this class. */
	public static synchronized PostRevisionAnalysisTriggerRegistry getInstance() {
		// Created lazily inside the synchronized method, so only one instance ever exists.
		if (instance == null) {
			instance = new PostRevisionAnalysisTriggerRegistry();
		}
		return instance;
	}

	/**
	 * @return a collection with the triggers that are called when the current analysis state of a job changed to
	 *         <code>analysisState</code>. May be empty.
	 */
	public UnmodifiableCollection<Class<? extends PostRevisionAnalysisTriggerBase>> getTriggers(
			EAnalysisState analysisState) {
		Set<Class<? extends PostRevisionAnalysisTriggerBase>> triggers = triggerMap.getCollection(analysisState);
		// A state with no registered trigger yields an empty list rather than null.
		if (triggers == null) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.asUnmodifiable(triggers);
	}

	/**
	 * Register a new post revision analysis trigger that should run in the specified analysis states.
	 */
	public void registerTrigger(Class<? extends PostRevisionAnalysisTriggerBase> triggerClass,
			EAnalysisState... eAnalysisStates) {
		// The class is added once per given state. The set ignores a repeated registration for the
		// same state, and passing no states registers nothing.
		for (EAnalysisState eAnalysisState : eAnalysisStates) {
			triggerMap.add(eAnalysisState, triggerClass);
		}
	}

}
