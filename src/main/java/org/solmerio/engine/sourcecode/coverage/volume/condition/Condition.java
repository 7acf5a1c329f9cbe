package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A (sub-)condition of a conditional statement, given by its tokens. */
public class Condition {

	/** The tokens of the condition. */
	private final UnmodifiableList<IToken> tokens;

	/** Constructor. */
	public Condition(List<IToken> tokens) {
		this.tokens = CollectionUtils.asUnmodifiable(tokens);
	}

	/** Returns the tokens. */
	public UnmodifiableList<IToken> getTokens() {
		return tokens;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Tokens are joined by single spaces whatever the original spacing was. For example, the
		// tokens a, &&, b give "a && b".
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(token.getText());
		}
		return builder.toString();
	}
}
