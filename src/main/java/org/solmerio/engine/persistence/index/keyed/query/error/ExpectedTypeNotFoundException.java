/*
 * Reports that the parser met a token of the wrong type, naming the expected type and the token
 * found.
 */
package org.solmerio.engine.persistence.index.keyed.query.error;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * A token of another type than the expected one was found.
 */
public class ExpectedTypeNotFoundException extends QueryParsingException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExpectedTypeNotFoundException(EQueryTokenType expectedType, QueryToken actualToken) {
		// Passing the token lets the superclass append its position, e.g. "Expected EQUALS but
		// found LITERAL 'x' (at position 7)".
		super("Expected " + expectedType + " but found " + actualToken.getType() + " '" + actualToken.getText() + "'",
				actualToken);
	}
}
