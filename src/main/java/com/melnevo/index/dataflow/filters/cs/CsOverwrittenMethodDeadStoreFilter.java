package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * C# methods that override or hide other methods are reported, if the
 * parameters are not used. However, that is okay because the users are
 * forced to use the same method signature as the overridden method.
 */
public class CsOverwrittenMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/** Checks whether the given CFG corresponds to an overriding or hiding method. */
	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// Only the first entity is inspected, so the graph must have at least one.
		CCSMAssert.isFalse(controlFlowGraph.getEntities().isEmpty(), "control flow graph without entities");
		ShallowEntity entity = controlFlowGraph.getEntities().get(0);
		// The "new" modifier counts as hiding, which is treated the same as overriding.
		return TokenStreamUtils.containsAny(entity.ownStartTokens(), ETokenType.OVERRIDE, ETokenType.NEW);
	}
}
