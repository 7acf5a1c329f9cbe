/*
 * Treats a store to a method parameter as not dead when that parameter is marked out or ref. It
 * scans the tokens of the graph's root node and tracks, parameter by parameter, whether such a
 * modifier came before the name.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Stores to {@code out} and {@code ref} parameters are read by the caller and thus never dead. */
public class OutRefParameterDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		if (!FalsePositiveFilterUtils.isMethodParameter(variable, cfg)) {
			return false;
		}
		boolean outOrRef = false;
		// out or ref sets the flag, a comma clears it for the next parameter, and the variable's
		// name while the flag is set is a match. E.g. in "( out int x , int y )", x matches but y
		// does not.
		for (IToken token : cfg.getRoot().getTokens()) {
			String text = token.getText();
			if (text.equals("out") || text.equals("ref")) {
				outOrRef = true;
			} else if (text.equals(",")) {
				outOrRef = false;
			} else if (text.equals(variable) && outOrRef) {
				return true;
			}
		}
		return false;
	}
}
