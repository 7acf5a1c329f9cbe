package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;

import java.util.EnumSet;

/** Options switching special behaviour of the taint analysis on, each read by one analysis step (runner). */
public enum ETaintAnalysisOptions {

	/** Side effects on fields that are never read are still propagated. */
	SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS(MethodTaintGraphGenerationAnalysisRunner.class),

	/** The part of a taint graph built before an abort is stored. */
	STORE_PARTIAL_GRAPH_ON_ABORT(MethodTaintGraphGenerationAnalysisRunner.class),

	/** The graph is built without single static assignment form. */
	NO_SINGLE_STATIC_ASSIGNMENT(MethodTaintGraphGenerationAnalysisRunner.class),

	/** Edges returning to loop heads are ignored. */
	IGNORE_LOOP_RETURN_EDGES(MethodTaintGraphGenerationAnalysisRunner.class),

	/** Calls into the SAP library are not followed. */
	IGNORE_CALLS_TO_SAP_LIBRARY(MethodTaintGraphGenerationAnalysisRunner.class),

	/** Calls to unknown methods are assumed to remove taints. */
	ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS(TaintAnalysisRunner.class);

	/** The runner that reads the option. */
	private final Class<?> runnerClass;

	/** Constructor. */
	private ETaintAnalysisOptions(Class<?> runnerClass) {
		// Each option is read by exactly one runner class.
		this.runnerClass = runnerClass;
	}

	/** Returns the options of the given set that are read by the given runner. */
	public static EnumSet<ETaintAnalysisOptions> filterOptionsFor(Class<?> runnerClass,
			EnumSet<ETaintAnalysisOptions> options) {
		// A new set is returned and the given set stays unchanged; empty input yields an empty
		// set.
		EnumSet<ETaintAnalysisOptions> result = EnumSet.noneOf(ETaintAnalysisOptions.class);
		for (ETaintAnalysisOptions option : options) {
			// Compares class identity, so a subclass of the runner gets none of these options.
			if (option.runnerClass == runnerClass) {
				result.add(option);
			}
		}
		return result;
	}
}
