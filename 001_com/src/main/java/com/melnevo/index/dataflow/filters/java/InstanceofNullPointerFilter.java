package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Filters null pointer findings on variables that are checked with {@code instanceof} in a condition of the method, as such a check implies non-null.
 */
public class InstanceofNullPointerFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		for (ControlFlowNode cfgNode : VisitorUtils.listAllDepthFirst(cfg.getRoot(), ControlFlowNode.WALKER)) {
			if (cfgNode.getCondition() == null) {
				continue;
			}
			List<IToken> tokens = cfgNode.getTokens();
			for (int i = 0; i + 1 < tokens.size(); i++) {
				if (tokens.get(i).getText().equals(variable) && tokens.get(i + 1).getText().equals("instanceof")) {
					return true;
				}
			}
		}
		return false;
	}
}
