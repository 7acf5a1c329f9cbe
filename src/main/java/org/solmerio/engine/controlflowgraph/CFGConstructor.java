package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.controlflowgraph.heuristics.IDataFlowHeuristic;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.collections.PairList;

/** Builds the control flow graphs of all executables of a file from its shallow entities. */
public class CFGConstructor {

	/** Returns one control flow graph per executable (method, initializer code) of the file. */
	public List<ControlFlowGraph> getControlFlowGraphs(ELanguage language, String uniformPath,
			List<ShallowEntity> entities, ISolmeRioLogger logger) throws SolmeRioException {
		// Each call uses a default DataflowConfiguration, so no identifier filters apply.
		IDataFlowHeuristic heuristic = DataFlowHeuristicFactory.createDataFlowHeuristic(language,
				new DataflowConfiguration(), logger);
		// File scope variables are extracted once and handed to every graph, so each graph can
		// tell which globals it uses.
		Set<VariableWrite> fileScopeVariables = heuristic.extractFileScopeVariables(entities);
		PairList<String, List<ShallowEntity>> executables = heuristic.extractExecutables(uniformPath, entities);
		List<ControlFlowGraph> graphs = new ArrayList<>();
		for (int i = 0; i < executables.size(); i++) {
			// There is one graph per extracted executable, in the order the heuristic returned
			// them.
			graphs.add(heuristic.createControlFlowGraph(executables.getFirst(i), executables.getSecond(i),
					fileScopeVariables));
		}
		return graphs;
	}
}
