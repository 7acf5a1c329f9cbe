/*
 * Treats a dereference as filtered when, in the same statement's tokens, the variable is first
 * compared with null and only afterwards followed by a dot; a comparison that comes after the
 * dereference does not count.
 */
package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Filters dereferences that are guarded by a null check within the same
 * statement, e.g. {@code x != null && x.foo()}.
 */
public class NullCheckBeforeDereferenceFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		List<IToken> tokens = statement.getTokens();
		boolean checked = false;
		// The bound keeps index i + 2 valid, so an occurrence of the variable among the last two
		// tokens is never examined.
		for (int i = 0; i + 2 < tokens.size(); i++) {
			if (!tokens.get(i).getText().equals(variable)) {
				continue;
			}
			ETokenType next = tokens.get(i + 1).getType();
			// For "x != null && x.foo()", the first x sets checked and the second x, followed by
			// DOT, returns true.
			if (next == ETokenType.DOT && checked) {
				return true;
			}
			if ((next == ETokenType.NE || next == ETokenType.EQEQ) && (tokens.get(i + 2).getType() == ETokenType.NULL
					|| tokens.get(i + 2).getType() == ETokenType.NULL_LITERAL)) {
				checked = true;
			}
		}
		return false;
	}
}
