package org.solmerio.engine.text.comments.utils;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utility methods for comments. */
public class CommentUtils {

	/** Returns the comment tokens (of all comment token types) among the tokens, in order. */
	public static List<IToken> getCommentTokens(List<IToken> tokens) {
		// This relies on naming: every token type whose name ends in "COMMENT" is included.
		return CollectionUtils.filter(tokens, token -> token.getType().name().endsWith("COMMENT"));
	}
}
