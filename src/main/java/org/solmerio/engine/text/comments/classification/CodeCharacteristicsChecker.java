package org.solmerio.engine.text.comments.classification;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Check a comment line for code characteristics. */
class CodeCharacteristicsChecker {

	/** Minimum code ratio for a comment line to be deemed 'commented out code' */
	public static final double MINIMUM_CODE_RATIO = 0.43;

	/** Set of all identifier and identifier-like tokens. */
	public static final Set<ETokenType> IDENTIFER_TYPES = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.NEW);

	/** Set of all OPERATOR and DELIMITER tokens. */
	public static final Set<ETokenType.ETokenClass> OPERATORS_AND_DELIMITERS = EnumSet.of(
			ETokenType.ETokenClass.OPERATOR, ETokenType.ETokenClass.DELIMITER);

	/** Most commonly used tokens in natural language */
	public static final Set<ETokenType> COMMON_NL_TOKENS = EnumSet.of(ETokenType.DOT, ETokenType.COMMA,
			ETokenType.GET, ETokenType.SET, ETokenType.ELLIPSIS, ETokenType.NOT, ETokenType.AND, ETokenType.THIS,
			ETokenType.IN, ETokenType.IS, ETokenType.FOR, ETokenType.COLON, ETokenType.ADD);

	/** Token classes to be ignored for code-characteristics-test. */
	public static final Set<ETokenType.ETokenClass> IGNORED_TOKEN_CLASSES = EnumSet.of(
			ETokenType.ETokenClass.WHITESPACE, ETokenType.ETokenClass.SPECIAL, ETokenType.ETokenClass.SYNTHETIC);

	/** List of all keywords to be checked. */
	public static final Set<String> KEYWORDS_NEEDING_SYNTAX_CHECK = CollectionUtils.asHashSet("if", "else", "while",
			"switch", "do", "try", "catch", "finally");

	/**
	 * Check if the given commentline contains code characteristics of the given
	 * language.
	 */
	public static boolean containsCodeCharacteristic(String commentline, ELanguage language) {
		// The comment text is tokenized with the scanner of the target language, so the same line
		// can give different results for different languages.
		CommentLineCodeChecker codeChecker = new CommentLineCodeChecker(ScannerUtils.getTokens(commentline, language));
		return codeChecker.containsCodeCharacteristics();
	}
}
