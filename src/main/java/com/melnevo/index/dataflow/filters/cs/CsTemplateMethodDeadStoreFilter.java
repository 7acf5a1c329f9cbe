package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/**
 * Filters unused parameters of virtual or abstract methods (template methods); only their overriders may need the parameters.
 */
public class CsTemplateMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/** {@inheritDoc} */
	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// Without an entity no modifiers are known, so nothing is filtered.
		if (controlFlowGraph.getEntities().isEmpty()) {
			return false;
		}
		ShallowEntity method = controlFlowGraph.getEntities().get(0);
		// All own start tokens of the method are collected, so a modifier is found wherever it
		// stands in the header.
		Set<String> modifiers = method.ownStartTokens().stream().map(token -> token.getText())
				.collect(Collectors.toSet());
		return modifiers.contains("virtual") || modifiers.contains("abstract");
	}
}
