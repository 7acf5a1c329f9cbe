package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Helper methods for determining coverage problems. */
public class CoverableStatementUtils {

	/** Token types which make a statement executable. */
	private static final EnumSet<ETokenType> COVERAGE_REQUIRED_TOKENTYPES = EnumSet.of(ETokenType.EQ, ETokenType.LPAREN,
			ETokenType.LSHIFT, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.PLUSEQ, ETokenType.MINUSEQ,
			ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.POWEREQ, ETokenType.XOREQ,
			ETokenType.ANDEQ, ETokenType.OREQ);

	/** Set of keywords which require coverage. */
	private static final EnumSet<ETokenType> JUMP_KEYWORDS = EnumSet.of(ETokenType.BREAK, ETokenType.CONTINUE,
			ETokenType.RETURN);

	/**
	 * Subtypes of statements which are never considered coverable, e.g. 'else',
	 * 'try', 'finally' and 'types'.
	 */
	private static final Set<String> FILTERED_SUBTYPES = CollectionUtils.asHashSet("else", "try", "finally", "ranges",
			"field-groups", "types");

	/** Filter statements which are not coverable. */
	public static Collection<ShallowEntity> filterNonCoverableStatements(List<ShallowEntity> statements) {
		// The result holds only the coverable statements; the input list is left as it is.
		return CollectionUtils.filter(statements, statement -> !isNonCoverableStatement(statement));
	}

	/**
	 * Returns whether the statement is not coverable. Empty statements and
	 * filtered subtypes are never coverable; otherwise the decision depends on
	 * the language, with {@link #isNonCoverableDeclaration(ShallowEntity)} as
	 * the default.
	 */
	private static boolean isNonCoverableStatement(ShallowEntity statement) {
		List<IToken> tokens = statement.includedTokens();

		// The empty check comes first so that the language lookup on the first token below never
		// runs on an empty list.
		if (tokens.isEmpty() || FILTERED_SUBTYPES.contains(statement.getSubtype())) {
			return true;
		}

		// The language of the first token decides for the whole statement.
		switch (tokens.get(0).getLanguage()) {
		case ABAP:
			return isNonCoverableAbapStatement(statement);
		case ADA:
			// For Ada only a 'when' branch directly inside a 'case' is non-coverable; any other
			// Ada statement counts as coverable.
			return isWhenWithinCase(statement);
		default:
			return isNonCoverableDeclaration(statement);
		}
	}

	/**
	 * Determines a default for whether this declaration should be treated as
	 * not coverable or as coverable.
	 */
	private static boolean isNonCoverableDeclaration(ShallowEntity statement) {
		List<IToken> tokens = statement.includedTokens();

		if (tokens.isEmpty()) {
			return true;
		}

		// A bare 'return;' or 'break;' holds no assignment or call token, so this check must come
		// before the token filter below.
		if (JUMP_KEYWORDS.contains(tokens.get(0).getType())) {
			return false; // these keywords require coverage
		}

		// Statements without assignment, call, shift or increment tokens, such as plain
		// declarations, are not executable.
		if (!TokenStreamUtils.containsAny(tokens, COVERAGE_REQUIRED_TOKENTYPES)) {
			return true;
		}

		ELanguage language = tokens.get(0).getLanguage();
		// constants are deemed not coverable
		if (language == ELanguage.CS && TokenStreamUtils.tokenStreamContains(tokens, ETokenType.CONST)) {
			return true;
		}

		// Java constants are also deemed not coverable
		if (language == ELanguage.JAVA && isPrimitiveJavaConstant(tokens)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the token stream represents a primitive Java constant.
	 */
	private static boolean isPrimitiveJavaConstant(List<IToken> tokens) {
		// A match needs at least '=', the value and one closing token; fewer than three tokens
		// would index out of range below.
		if (tokens.size() < 3 || !TokenStreamUtils.containsAll(tokens, ETokenType.STATIC, ETokenType.FINAL)) {
			return false;
		}

		// This expects the stream to end in '= value ;'. For 'static final int X = 5;' the
		// third-last token is '=' and the second-last is the literal 5.
		if (tokens.get(tokens.size() - 3).getType() != ETokenType.EQ) {
			return false;
		}

		ETokenType assignedValueType = tokens.get(tokens.size() - 2).getType();
		// An identifier is accepted too, so 'static final int Y = X;' also counts as a constant.
		return assignedValueType.isLiteral() || assignedValueType == ETokenType.IDENTIFIER;
	}

	/** Differentiated consideration of ABAP code. */
	private static boolean isNonCoverableAbapStatement(ShallowEntity statement) {
		String subtype = statement.getSubtype();

		// Only ABAP variable declaration subtypes are excluded here; every other ABAP statement
		// counts as coverable.
		if (AbapTypeInfoExtractor.VARIABLE_DECLARATION_SUBTYPES.contains(subtype)) {
			return true;
		}

		return false;
	}

	/** Differentiated consideration of ADA code. */
	private static boolean isWhenWithinCase(ShallowEntity element) {
		// Both subtypes are compared ignoring case. An entity without a parent is never treated as
		// a branch of a 'case'.
		return "when".equalsIgnoreCase(element.getSubtype()) && element.getParent() != null
				&& "case".equalsIgnoreCase(element.getParent().getSubtype());
	}

}
