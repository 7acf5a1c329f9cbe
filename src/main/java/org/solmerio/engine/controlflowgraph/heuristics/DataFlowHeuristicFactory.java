package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.heuristics.abap.AbapDataFlowHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** Creates the data flow heuristic for a language. */
public class DataFlowHeuristicFactory {

	/** The languages with a heuristic. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP, ELanguage.JAVA,
			ELanguage.CS);

	/** Returns whether control flow graphs can be built for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/** Creates a new heuristic (heuristics keep state while building a graph, so each user needs its own one). */
	public static IDataFlowHeuristic createDataFlowHeuristic(ELanguage language,
			DataflowConfiguration dataflowConfiguration, ISolmeRioLogger logger) throws SolmeRioException {
		// Java and CS share one heuristic class. The cases here must cover every language in
		// SUPPORTED_LANGUAGES, or supportsLanguage would accept a language that then throws below.
		switch (language) {
		case ABAP:
			return new AbapDataFlowHeuristic(dataflowConfiguration, logger);
		case JAVA:
		case CS:
			return new JavaDataFlowHeuristic(language, dataflowConfiguration);
		default:
			throw new SolmeRioException("No data flow heuristic for language " + language);
		}
	}
}
