package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Rule for ABAP DO loops. {@code DO n TIMES} is a counted loop checked at its head; a plain {@code DO.} runs until
 * it is left by EXIT (or RETURN), so its head does not branch.
 */
public class DoRule extends LoopRule {

	/** {@inheritDoc} */
	@Override
	protected boolean isConditional(ShallowEntity loop) {
		// Only the head is scanned, case-insensitively: DO 5 TIMES is conditional; DO. is not.
		for (IToken token : loop.ownStartTokens()) {
			if ("times".equalsIgnoreCase(token.getText())) {
				return true;
			}
		}
		return false;
	}
}
