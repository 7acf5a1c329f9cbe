package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.VariableWrite.EVariabeWriteType;

/**
 * Filters dead stores of default initializations, e.g. {@code String s = null;}
 * or {@code int i = 0;}, which are commonly overwritten later on.
 */
public class OverwrittenDefaultInitializationDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		for (VariableWrite definition : statement.getReadWriteInfo().getDefinitions()) {
			// Matches a write of this variable that is of type NULL or EMPTY or whose statement
			// assigns a default literal.
			if (definition.getChangedVariable().equals(variable) && (definition.getType() == EVariabeWriteType.NULL
					|| definition.getType() == EVariabeWriteType.EMPTY || isDefaultLiteral(statement, variable))) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the variable is initialized with a default literal such as 0, false or "". */
	private static boolean isDefaultLiteral(ControlFlowNode statement, String variable) {
		// Tokens are joined with a leading space, e.g. s, =, 0, ; becomes " s = 0 ;".
		String text = statement.getTokens().stream().map(token -> token.getText())
				.reduce("", (first, second) -> first + " " + second);
		// The statement must end with the literal (semicolon optional); the name is quoted so
		// regex characters in it match literally.
		return text.matches(".*\\b" + java.util.regex.Pattern.quote(variable)
				+ " = (0|0L|0\\.0|false|\"\"|''|string\\.Empty|String\\.Empty) ;?\\s*");
	}
}
