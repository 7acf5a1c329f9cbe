/*
 * Decides whether a variable is the string-array parameter of a static C# method named Main, so
 * the main-method base filter can handle stores to it.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.MainMethodDeadStoreFilterBase;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;

/** C# implementation of {@link MainMethodDeadStoreFilterBase}: static {@code Main(string[] args)}. */
public class CsMainMethodDeadStoreFilter extends MainMethodDeadStoreFilterBase {

	/** {@inheritDoc} */
	@Override
	protected boolean isMainMethodArgumentsParameter(String variable, ControlFlowGraph controlFlowGraph) {
		if (!controlFlowGraph.getMethodName().equals("Main") || controlFlowGraph.getEntities().isEmpty()
				|| !FalsePositiveFilterUtils.isMethodParameter(variable, controlFlowGraph)) {
			return false;
		}
		// Joins the first entity's own start tokens, each preceded by a space, e.g. " static void
		// Main ( string [ ] args )", so the checks below can match space-separated tokens.
		String signature = controlFlowGraph.getEntities().get(0).ownStartTokens().stream().map(token -> token.getText())
				.reduce("", (first, second) -> first + " " + second);
		// The variable must be the only parameter between the parentheses.
		return signature.contains(" static ") && signature.matches(".*\\( (string|String) \\[ \\] " + variable + " \\).*");
	}
}
