package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.code_clones.core.TokenUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * A class that collects most of the language specific configuration for the
 * statement normalization.
 */
public class StatementNormalizationConfiguration {

	/** Token types that start a JavaScript variable declaration. */
	private static final Set<ETokenType> JAVASCRIPT_VARIABLE = EnumSet.of(ETokenType.VAR, ETokenType.LET,
			ETokenType.CONST);

	/**
	 * Map from language to predicate that defines whether a statement should
	 * clone detected.
	 */
	private static final Map<ELanguage, Predicate<List<TokenUnit>>> STATEMENT_PREDICATES = createStatementPredicatesMap();

	/**
	 * Map for language specific token normalizers for cases where generic
	 * normalization classes are not sufficient.
	 */
	private static final Map<ELanguage, ITokenNormalizer> TOKEN_NORMALIZERS = CollectionUtils
			.asMap(new EnumMap<>(ELanguage.class), Pair.createPair(ELanguage.ABAP, new AbapNormalizer()));

	/**
	 * Collection of start indices for languages where the normalization should
	 * not be run on the whole token stream.
	 */
	private static final Map<ELanguage, Function<List<IToken>, Integer>> START_INDEX_FINDERS = CollectionUtils
			.asMap(new EnumMap<>(ELanguage.class), Pair.createPair(ELanguage.COBOL,
					(Function<List<IToken>, Integer>) StatementNormalizationConfiguration::findCobolStartIndex));

	/** Default statement predicate: Include all statements. */
	private static final Predicate<List<TokenUnit>> DEFAULT_STATEMENT_PREDICATE = x -> true;

	/** The most generic normalizer is chosen as default if not mentioned above. */
	private static final ITokenNormalizer DEFAULT_NORMALIZER = new CLikeNormalizer();

	/** Default start index matcher. Just return zero. */
	private static final Function<List<IToken>, Integer> DEFAULT_START_INDEX_FINDER = x -> Integer.valueOf(0);

	/** Create the map for statement predicates. */
	private static UnmodifiableMap<ELanguage, Predicate<List<TokenUnit>>> createStatementPredicatesMap() {
		// An EnumMap keyed by language; languages without an entry fall back to
		// DEFAULT_STATEMENT_PREDICATE.
		Map<ELanguage, Predicate<List<TokenUnit>>> map = new EnumMap<>(ELanguage.class);

		// Ada statements starting with WITH, USE or END are excluded.
		map.put(ELanguage.ADA, skipByFirstTokenType(ETokenType.WITH, ETokenType.USE, ETokenType.END));
		map.put(ELanguage.CS, StatementNormalizationConfiguration::isCsStatementIncluded);

		// A single predicate is shared by CPP and OPEN_CL.
		Predicate<List<TokenUnit>> cppPredicate = skipByFirstTokenType(ETokenType.PREPROCESSOR_INCLUDE);
		map.put(ELanguage.CPP, cppPredicate);
		map.put(ELanguage.OPEN_CL, cppPredicate);

		Predicate<List<TokenUnit>> javaPredicate = skipByFirstTokenType(ETokenType.IMPORT, ETokenType.PACKAGE);
		map.put(ELanguage.JAVA, javaPredicate);
		map.put(ELanguage.XTEND, javaPredicate);
		map.put(ELanguage.GROOVY, javaPredicate);

		map.put(ELanguage.JAVASCRIPT, StatementNormalizationConfiguration::isJavaScriptStatementIncluded);

		// Besides package statements, Magik drops a statement that consists of a single TERMINATE
		// token.
		map.put(ELanguage.MAGIK, skipByFirstTokenType(ETokenType.PACKAGE)
				.and((List<TokenUnit> tokens) -> tokens.size() != 1 || (tokens.get(0)
						.getType() != ETokenType.TERMINATE)));

		map.put(ELanguage.VB, skipByFirstTokenType(ETokenType.IMPORTS));
		map.put(ELanguage.PYTHON, StatementNormalizationConfiguration::isPythonStatementIncluded);
		// The map is made unmodifiable so the shared static configuration cannot be altered later.
		return CollectionUtils.asUnmodifiable(map);
	}

	/**
	 * Create a predicate that returns true if a non-skipped token is at the
	 * beginning of the list.
	 */
	private static Predicate<List<TokenUnit>> skipByFirstTokenType(ETokenType... skippedStartTypes) {
		EnumSet<ETokenType> skipped = EnumSet.noneOf(ETokenType.class);
		for (ETokenType skippedStartType : skippedStartTypes) {
			skipped.add(skippedStartType);
		}

		// This reads index 0 without a check and relies on StatementNormalization filtering empty
		// statements first.
		return tokens -> !skipped.contains(tokens.get(0).getType());
	}

	/** Return true if a JavaScript statement should be part of the normalized stream */
	private static boolean isJavaScriptStatementIncluded(List<TokenUnit> statementUnits) {
		// In case of a JavaScript_Closure require we have goog.require in the
		// list. Skip this statement.
		if (unitCheck(statementUnits, 0, ETokenType.IDENTIFIER, "goog")
				&& unitCheck(statementUnits, 1, ETokenType.DOT, ".")
				&& unitCheck(statementUnits, 2, ETokenType.IDENTIFIER, "require")) {
			// unitCheck bounds each index, so statements with fewer than three units are not
			// excluded here.
			return false;
		}

		// Node's require of files works differently: The variable statement
		// itself should not be included, but the require only might
		// be part of a normal expression statement.
		if (!statementUnits.isEmpty()
				&& JAVASCRIPT_VARIABLE.contains(statementUnits.get(0).getType())
				&& CollectionUtils.anyMatch(statementUnits, unit -> unit.getType() == ETokenType.IDENTIFIER
						&& unit.getUnnormalizedContent().equals("require"))) {
			// Any var, let or const statement containing an identifier "require" anywhere is
			// dropped as a whole.
			return false;
		}

		return true;
	}

	/** Return true if a C# statement should be part of the normalized stream. */
	private static boolean isCsStatementIncluded(List<TokenUnit> statementUnits) {
		// C# statements starting with "using" are dropped unless they contain "new". An empty list
		// is included.
		return statementUnits.size() < 1 || statementUnits.get(0).getType() != ETokenType.USING
				|| statementUnits.stream().anyMatch(unit -> unit.getType() == ETokenType.NEW);
	}

	/** Returns true if the given unit suggests a python statement to be included. */
	private static boolean isPythonStatementIncluded(List<TokenUnit> statementUnits) {
		// Synthetic tokens are skipped, and only the first real token decides. A statement made
		// only of synthetic tokens is excluded.
		for (TokenUnit firstUnit : statementUnits) {
			ETokenType type = firstUnit.getType();
			if (type.getTokenClass() == ETokenType.ETokenClass.SYNTHETIC) {
				continue;
			}
			return type != ETokenType.IMPORT && type != ETokenType.FROM;
		}
		return false;
	}

	/** Return true if a specific unit at index has the expected type and text. */
	private static boolean unitCheck(List<TokenUnit> list, int index, ETokenType expectedType,
			String expectedText) {
		// The index check comes first, so short lists yield false instead of throwing.
		return index < list.size() && list.get(index).getType() == expectedType
				&& list.get(index).getUnnormalizedContent().equals(expectedText);
	}

	/**
	 * Returns the index of the first token after "PROCEDURE DIVISION." or the
	 * token count if there is none.
	 */
	private static int findCobolStartIndex(List<IToken> tokens) {
		// If the sequence starts at index 10, normalization begins at 13, just after the dot.
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0,
				new ETokenType[] { ETokenType.PROCEDURE, ETokenType.DIVISION, ETokenType.DOT });
		if (index == -1) {
			// Without a procedure division, the start equals the token count and nothing is
			// normalized.
			return tokens.size();
		}
		return index + 3;
	}

	/** Return the token normalizer to be used for the given language. */
	public static ITokenNormalizer getTokenNormalization(ELanguage language) {
		// Only ABAP has its own normalizer; every other language uses CLikeNormalizer.
		return TOKEN_NORMALIZERS.getOrDefault(language, DEFAULT_NORMALIZER);
	}

	/**
	 * Return the statement predicate to use for the given language. If this
	 * predicate matches a statement, we assume the statement should be included
	 * for detection.
	 */
	public static Predicate<List<TokenUnit>> getStatementPredicate(ELanguage language) {
		// Languages without an entry include every statement.
		return STATEMENT_PREDICATES.getOrDefault(language, DEFAULT_STATEMENT_PREDICATE);
	}

	/**
	 * Return the start index function to use for the given language. This
	 * function is used to skip irrelevant token chunks at the beginning of the
	 * token stream.
	 */
	public static Function<List<IToken>, Integer> getStartIndexFinder(ELanguage language) {
		// Only COBOL skips a leading part of the stream; all other languages start at index 0.
		return START_INDEX_FINDERS.getOrDefault(language, DEFAULT_START_INDEX_FINDER);
	}

}
