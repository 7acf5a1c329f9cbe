/*
 * Answers whether a control flow graph belongs to an overriding method: it scans every shallow
 * entity of the graph and returns true on the first one that the shared @Override matcher of
 * JavaDataFlowHeuristic accepts.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;

/**
 * Java implementation of {@link OverwrittenMethodDeadStoreFilterBase}.
 */
public class JavaOverwrittenMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		for (ShallowEntity entity : controlFlowGraph.getEntities()) {
			// use matcher from JavaDataFlowHeuristic to detect the @Override annotation
			if (JavaDataFlowHeuristic.OVERRIDE_ANNOTATION_MATCHER.matches(entity)) {
				return true;
			}
		}
		// A graph whose entity list is empty also ends here, so it counts as not overriding.
		return false;
	}

}
