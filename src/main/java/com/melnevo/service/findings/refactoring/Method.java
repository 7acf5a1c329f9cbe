package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/** A method analyzed for refactorings: its entity, the fields of its class and its control flow graph. */
public class Method {

	/** The method entity. */
	private final ShallowEntity entity;

	/** Names of the fields (global variables) of the surrounding classes. */
	private final Set<String> globalVariables;

	/** Maps each token of a control flow node to that node. */
	private final Map<IToken, ControlFlowNode> tokenNodeMap = new HashMap<>();

	/** Constructor. */
	public Method(ShallowEntity entity, List<String> globalVariables, ControlFlowGraph controlFlowGraph) {
		this.entity = entity;
		// This is a copy of the list as a set, so later changes to the caller's list are not seen
		// here and duplicate names collapse.
		this.globalVariables = new HashSet<>(globalVariables);
		// The walk visits every node reachable from the root. putIfAbsent keeps the first node
		// visited for each token, so a token that appears in several nodes maps to the earliest
		// one in depth-first order.
		for (ControlFlowNode node : VisitorUtils.listAllDepthFirst(controlFlowGraph.getRoot(),
				ControlFlowNode.WALKER)) {
			for (IToken token : node.getTokens()) {
				tokenNodeMap.putIfAbsent(token, node);
			}
		}
	}

	/** Returns the method entity. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Returns the control flow node of each token that belongs to one. */
	public Map<IToken, ControlFlowNode> getTokenNodeMap() {
		return tokenNodeMap;
	}

	/** Returns the names of the fields of the surrounding classes. */
	public Set<String> getGlobalVariables() {
		return globalVariables;
	}

	/** Returns the length of the method in lines. */
	public int getLength() {
		return entity.getEndLine() - entity.getStartLine() + 1;
	}
}
