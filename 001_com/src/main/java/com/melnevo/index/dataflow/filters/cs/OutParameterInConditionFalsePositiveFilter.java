package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Filters null pointer findings on variables that are set as {@code out} argument in a condition, e.g. {@code if (map.TryGetValue(key, out value))}.
 */
public class OutParameterInConditionFalsePositiveFilter implements IFalsePositiveFilter {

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
				if (tokens.get(i).getText().equals("out") && tokens.get(i + 1).getText().equals(variable)) {
					return true;
				}
			}
		}
		return false;
	}
}
