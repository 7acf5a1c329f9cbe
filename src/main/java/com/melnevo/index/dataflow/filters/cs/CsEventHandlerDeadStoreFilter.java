package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;

/**
 * C# methods that are used as event handler methods are reported, if the arguments are not
 * used. However, event handler methods usually always have the same signature with an object
 * parameter and an XyEventArgs parameter. We filter such event handler methods.
 */
public class CsEventHandlerDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// The root node holds the parameter writes, so exactly two writes means the method has
		// exactly two parameters.
		ControlFlowNode parameterControlFlowNode = controlFlowGraph.getRoot();
		List<VariableWrite> parameterAssignments = parameterControlFlowNode.getReadWriteInfo().getAllWrites();
		if (parameterAssignments.size() != 2) {
			return false;
		}
		// Matches the whole parameter token stream "T1 a, T2 b", where T1 is "object" or an
		// identifier and T2 is a possibly dotted name.
		TokenPatternMatch match = new TokenPattern().beginningOfStream().alternative(ETokenType.OBJECT, ETokenType.IDENTIFIER)
				.group(0).sequence(ETokenType.IDENTIFIER, ETokenType.COMMA).sequence(new TokenPattern().sequence(ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER)).group(1)
				.sequence(ETokenType.IDENTIFIER).endOfStream().findFirstMatch(parameterControlFlowNode.getTokens());
		// The first type must be "object" in any case and the second name must end with
		// "EventArgs", such as "System.EventArgs".
		return match != null && match.groupString(0).equalsIgnoreCase("object") && match.groupString(1).endsWith("EventArgs");
	}

}
