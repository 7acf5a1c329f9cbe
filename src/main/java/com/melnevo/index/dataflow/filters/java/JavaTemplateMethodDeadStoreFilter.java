package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/**
 * Filters unused parameters of methods that subclasses may override (template methods), i.e. methods that are neither static, private nor final; only their overriders may need the parameters.
 */
public class JavaTemplateMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/** {@inheritDoc} */
	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// No entity means no modifiers are known, so nothing is filtered.
		if (controlFlowGraph.getEntities().isEmpty()) {
			return false;
		}
		ShallowEntity method = controlFlowGraph.getEntities().get(0);
		Set<String> modifiers = method.ownStartTokens().stream().map(token -> token.getText())
				.collect(Collectors.toSet());
		// A method with none of these modifiers counts as overridable, including a package-private
		// one with no modifier at all.
		return !modifiers.contains("static") && !modifiers.contains("private") && !modifiers.contains("final");
	}
}
