package org.solmerio.engine.code_clones.core;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.digest.Digester;

/**
 * A unit made of the tokens of one statement. Its content is the concatenation of the normalized token contents;
 * long statements may store only a digest of it, which compares the same way.
 */
public class StatementUnit extends Unit {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Constructor; the token list is read only here, so the caller may reuse it. */
	public StatementUnit(List<TokenUnit> tokens, String elementUniformPath, boolean digestContent,
			int indexInElement) {
		// Arguments are evaluated left to right, so firstStart asserts on an empty list before
		// tokens.get(-1) could throw. The end offset is taken from the last token.
		super(firstStart(tokens), tokens.get(tokens.size() - 1).getFilteredEndOffset(), elementUniformPath,
				createContent(tokens, digestContent), indexInElement);
	}

	/** Returns the start offset of the first token (asserting there is one). */
	private static int firstStart(List<TokenUnit> tokens) {
		CCSMAssert.isFalse(tokens.isEmpty(), "A statement needs at least one token.");
		return tokens.get(0).getFilteredStartOffset();
	}

	/** Joins the token contents, optionally replacing the result by its MD5 digest. */
	private static String createContent(List<TokenUnit> tokens, boolean digestContent) {
		// Contents are joined with single spaces: "a", "=", "b" gives "a = b". The digest is a
		// function of this text, so equal contents still give equal units.
		String content = tokens.stream().map(Unit::getContent).collect(Collectors.joining(" "));
		if (digestContent) {
			return Digester.createMD5Digest(content);
		}
		return content;
	}
}
