package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Language specific knowledge for building control flow graphs: which entities form executables, which variables
 * live at file scope, and how statements are turned into nodes.
 */
public interface IDataFlowHeuristic {

	/**
	 * Returns the executables (methods, initializer code) of a file as pairs of a unique name and the entities making
	 * up the executable, in the order in which they should be analyzed.
	 */
	PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities);

	/** Returns the variables declared at file scope (attributes, globals). */
	Set<VariableWrite> extractFileScopeVariables(List<ShallowEntity> entities);

	/** Builds the control flow graph of one executable. */
	ControlFlowGraph createControlFlowGraph(String name, List<ShallowEntity> entities,
			Set<VariableWrite> fileScopeVariables) throws SolmeRioException;
}
