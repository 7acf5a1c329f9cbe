/*
 * Adapts the shared method refactoring detector to ABAP by supplying which token types may be
 * renamed, which token patterns mark a method call and how ABAP names are normalized before the
 * base-class checks. Both detection hooks look at the old and new token streams in parallel,
 * matching a type pattern at a negative offset so the current token is the pattern's last element.
 * Method names are lower-cased and unquoted, and field symbols are wrapped in angle brackets,
 * before the base class judges them. Analysis of child-entity deltas is switched off.
 */
package com.melnevo.index.code_change.refactoring_detection.abap;

import com.melnevo.index.code_change.refactoring_detection.MethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;

import org.solmerio.lib.commons.algo.Diff;

/**
 * A {@link MethodRefactoringDetectorStrategyBase} for the ABAP language.
 */
public class AbapMethodRefactoringDetectorStrategy extends MethodRefactoringDetectorStrategyBase {

	/**
	 * A regular expression that matches text enclosed in single quotes or
	 * backticks. Replacing matches with <code>"$2$3"</code> strips the quotes.
	 */
	private static final String REGEX_ENCLOSING_QUOTE = "('([^']*)'|`([^`]*)`)";

	/** Creates the {@link AbapMethodRefactoringDetectorStrategy} */
	public AbapMethodRefactoringDetectorStrategy() {
		super(ELanguage.ABAP);
	}

	@Override
	protected EnumSet<ETokenType> getRenameableTokenTypes() {
		// Literal types are included because ABAP can name a called function or method inside a
		// quoted literal.
		return EnumSet.of(ETokenType.IDENTIFIER, ETokenType.CHARACTER_LITERAL,
				ETokenType.STRING_LITERAL);
	}

	/**
	 * Each pattern must hold in both the old and the new stream; the negative offset puts the
	 * current token at the end of the pattern.
	 */
	@Override
	protected boolean isMethodInvocation(ParallelTokenListIterator tokenInfos) {
		// If a method name is used as a string the text is enclosed by quotes
		// (e.g. CALL FUNCTION 'METHODNAME' or `METHODNAME`).
		return tokenInfos.bothMatchTypeSequence(-1, ETokenType.EQGT,
				ETokenType.IDENTIFIER)
				|| tokenInfos.bothMatchTypeSequence(-2, ETokenType.EQGT,
						ETokenType.LPAREN, ETokenType.CHARACTER_LITERAL)
				|| tokenInfos.bothMatchTypeSequence(-2, ETokenType.EQGT,
						ETokenType.LPAREN, ETokenType.STRING_LITERAL)
				|| tokenInfos.bothMatchTypeSequence(-1, ETokenType.ARROW,
						ETokenType.IDENTIFIER)
				|| tokenInfos.bothMatchTypeSequence(-2, ETokenType.ARROW,
						ETokenType.LPAREN, ETokenType.CHARACTER_LITERAL)
				|| tokenInfos.bothMatchTypeSequence(-2, ETokenType.ARROW,
						ETokenType.LPAREN, ETokenType.STRING_LITERAL)
				|| tokenInfos.bothMatchTypeSequence(-1, ETokenType.SUBMIT,
						ETokenType.IDENTIFIER)
				|| tokenInfos.bothMatchTypeSequence(-1, ETokenType.MODULE,
						ETokenType.IDENTIFIER)
				|| tokenInfos.bothMatchTypeSequence(-3, ETokenType.ARROW,
						ETokenType.IDENTIFIER, ETokenType.TILDE,
						ETokenType.IDENTIFIER)
				|| tokenInfos.bothMatchTypeSequence(-1, ETokenType.PERFORM,
						ETokenType.IDENTIFIER)
				|| tokenInfos.bothMatchTypeSequence(-2, ETokenType.CALL,
						ETokenType.FUNCTION, ETokenType.STRING_LITERAL)
				|| tokenInfos.bothMatchTypeSequence(-2, ETokenType.CALL,
						ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL);
	}

	@Override
	protected boolean isSureAboutRenamedMethod(
			ParallelTokenListIterator tokenInfos) {
		if (isMethodInvocation(tokenInfos)) {
			// The two replacement groups come from alternative branches, so exactly one is
			// non-empty: "'Z_FOO'" becomes "'z_foo'" and then "z_foo", and "`ABC`" becomes "abc".
			String oldMethodName = tokenInfos.getOldTokenText().toLowerCase()
					.replaceAll(REGEX_ENCLOSING_QUOTE, "$2$3");
			String newMethodName = tokenInfos.getNewTokenText().toLowerCase()
					.replaceAll(REGEX_ENCLOSING_QUOTE, "$2$3");
			return isSureAboutRenamedMethod(tokenInfos, oldMethodName,
					newMethodName);
		}
		// A token that fits none of the invocation patterns is never treated as a certain method
		// rename.
		return false;
	}

	@Override
	protected boolean isSureAboutRenamedVariable(
			ParallelTokenListIterator tokenInfos) {
		// Field symbols are enclosed in angle brackets.
		if (tokenInfos.bothMatchTypeSequence(-1, ETokenType.LT,
				ETokenType.IDENTIFIER, ETokenType.GT)) {
			// The brackets are re-added so the variable check sees the full field-symbol name, for
			// example "fs_a" becomes "<fs_a>".
			return isSureAboutRenamedVariable(tokenInfos,
					"<" + tokenInfos.getOldTokenText() + ">",
					"<" + tokenInfos.getNewTokenText() + ">");
		} else {
			return super.isSureAboutRenamedVariable(tokenInfos);
		}
	}

	/**
	 * Returning false means a delta among child entities is never taken as consisting of
	 * refactorings only.
	 */
	@Override
	protected boolean childrenDeltaContainsRefactoringsOnly(
			Diff.Delta<ShallowEntity> delta) {
		// we currently do not perform children delta analysis for ABAP
		return false;
	}
}
