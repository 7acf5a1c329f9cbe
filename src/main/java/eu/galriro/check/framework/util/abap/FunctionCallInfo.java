/*
 * Parses the tokens of one CALL FUNCTION statement into its called function name, the tokens
 * passed in the EXPORTING section and the error codes given in the EXCEPTIONS section. The
 * constructor runs the three parsing steps in that order, and the name must come first because the
 * EXPORTING error message includes it. Section boundaries are found with top-level searches, so
 * keywords or '=' inside parentheses are not mistaken for delimiters. Callers then query single
 * exported tokens or whether an exception maps to a nonzero code.
 */
package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** Provides specific details for a CALL FUNCTION statement */
public class FunctionCallInfo {

	/** First token in CALL FUNCTION is CALL, second token is FUNCTION */
	private static final int NAME_START_TOKEN = 2;
	/**
	 * Catch-all exception name whose code applies to any exception not listed by name.
	 */
	private static final String OTHERS = "OTHERS";
	/**
	 * DOT is included so the last section of a statement ends at the statement's terminating dot.
	 */
	private static final EnumSet<ETokenType> PARAMETER_SECTION_DELIMITERS = EnumSet.of(ETokenType.EXPORTING,
			ETokenType.IMPORTING, ETokenType.TABLES, ETokenType.CHANGING, ETokenType.EXCEPTIONS,
			ETokenType.PARAMETER_TABLE, ETokenType.EXCEPTION_TABLE, ETokenType.DOT);

	private static final List<ETokenType> CLOSING_TOKENS = Arrays.asList(ETokenType.RPAREN);
	private static final List<ETokenType> OPENING_TOKENS = Arrays.asList(ETokenType.LPAREN);

	/**
	 * Stored for exceptions listed without '= code'; being nonzero, it counts as setting an error
	 * code.
	 */
	private static final int UNSPECIFIED_ERROR_CODE = -1;

	private final String functionName;
	/**
	 * Both maps use case-insensitive keys, so lookups match regardless of the casing written in
	 * the call.
	 */
	private final Map<String, List<IToken>> exportingParameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Integer> exceptionsSpecifiction = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private final List<IToken> tokens;

	FunctionCallInfo(List<IToken> tokens) throws CheckException {
		this.tokens = tokens;

		functionName = parseFunctionName();
		parseExportingParameters();
		parseExceptions();
	}

	private String parseFunctionName() {
		// The name spans from the token after FUNCTION up to the first section keyword or the dot.
		int endOfName = TokenStreamUtils.firstTokenOfType(tokens, PARAMETER_SECTION_DELIMITERS
				.toArray(new ETokenType[PARAMETER_SECTION_DELIMITERS.size()]));

		List<IToken> calledFunctionTokens = tokens.subList(NAME_START_TOKEN, endOfName);

		// A lone character literal is a fixed name and is stored without its quotes; anything
		// else, such as a variable, is kept as the concatenated token text.
		if (isStaticFunctionCall(calledFunctionTokens)) {
			return AbapCheckUtils.getUnquotedTextForCharcterLiteral(calledFunctionTokens.get(0));
		}
		return TokenStreamTextUtils.concatTokenTexts(calledFunctionTokens);
	}

	private static boolean isStaticFunctionCall(List<IToken> functionNameTokens) {
		return functionNameTokens.size() == 1 && functionNameTokens.get(0).getType() == ETokenType.CHARACTER_LITERAL;
	}

	private void parseExportingParameters() throws CheckException {
		List<IToken> exportingSectionTokens = getParameterSectionTokens(ETokenType.EXPORTING);

		if (exportingSectionTokens.isEmpty()) {
			return;
		}
		// The section must begin with 'formal =' so the first formal name sits right before the
		// first '='.
		if (exportingSectionTokens.size() < 2 || exportingSectionTokens.get(1).getType() != ETokenType.EQ) {
			throw new CheckException("Unable to parse CALL FUNCTION: EXPORTING section of " + functionName
					+ " does not start with 'param ='. (line " + tokens.get(0).getLineNumber() + ")");
		}

		// Each formal name is the token before an '=', and its actual tokens run up to the token
		// before the next top-level '='. For "a = x b = ( y )": a maps to [x], and b maps to [( y
		// )] up to the section end.
		int nextEq = 1;
		while (nextEq != -1) {
			IToken formalParameter = exportingSectionTokens.get(nextEq - 1);
			int actualStart = nextEq + 1;
			nextEq = TokenStreamUtils.findFirstTopLevel(exportingSectionTokens, nextEq + 1, EnumSet.of(ETokenType.EQ),
					OPENING_TOKENS, CLOSING_TOKENS);

			int actuelEnd;
			if (nextEq == -1) {
				actuelEnd = exportingSectionTokens.size();
			} else {
				actuelEnd = nextEq - 1;
			}

			exportingParameters.put(formalParameter.getText(), exportingSectionTokens.subList(actualStart, actuelEnd));
		}
	}

	private void parseExceptions() throws CheckException {
		List<IToken> sectionTokens =  getParameterSectionTokens(ETokenType.EXCEPTIONS);
		
		
		int currentIndex = 0;
		while(currentIndex < sectionTokens.size()) {
			String exceptionName = sectionTokens.get(currentIndex).getText();
			// For "not_found = 1 OTHERS", not_found maps to 1 and OTHERS maps to -1.
			if(currentIndex + 1 != sectionTokens.size() && sectionTokens.get(currentIndex + 1).getType() == ETokenType.EQ) {
				// exception has specified error code
				currentIndex += 2;
				IToken errorCodeToken = sectionTokens.get(currentIndex);
				if(errorCodeToken.getType() != ETokenType.INTEGER_LITERAL) {
					throw new CheckException("Other than integer literal set for exception " + exceptionName);
				}
				exceptionsSpecifiction.put(exceptionName, Integer.valueOf(errorCodeToken.getText()));
				currentIndex++;
			} else {
				// exception has no error code
				exceptionsSpecifiction.put(exceptionName, UNSPECIFIED_ERROR_CODE);
				currentIndex++;
			}
		}
		
	}

	private List<IToken> getParameterSectionTokens(ETokenType sectionType) throws CheckException {
		int sectionStart = TokenStreamUtils.findFirstTopLevel(tokens, sectionType, OPENING_TOKENS, CLOSING_TOKENS);

		if (sectionStart == -1) {
			return Collections.emptyList();
		}

		// Moves past the section keyword, and the end search starts one further, so the section's
		// first token can never end it.
		sectionStart++;

		int sectionEnd = TokenStreamUtils.findFirstTopLevel(tokens, sectionStart + 1, PARAMETER_SECTION_DELIMITERS,
				OPENING_TOKENS, CLOSING_TOKENS);
		if (sectionEnd == -1) {
			throw new CheckException("Unable to parse CALL FUNCTION: end token for EXPORTING section not found.");
		}

		return tokens.subList(sectionStart, sectionEnd);
	}

	/**
	 * Returns the name of the function
	 */
	public String getFunctionName() {
		return functionName;
	}

	/**
	 * Returns the passed token for a given formal function parameter if it is set
	 * in the exporting section. If the passed token consists of more tokens,
	 * {@link Optional#empty()} is returned, otherwise an {@link Optional} of a
	 * actual passed token is returned.
	 */
	public Optional<IToken> getPassedExportingToken(String formalParamterName) {
		List<IToken> passed = exportingParameters.get(formalParamterName);
		if (passed != null && passed.size() == 1) {
			return Optional.of(passed.get(0));
		}
		return Optional.empty();
	}

	/**
	 * Checks whether the function call sets an exception with the given name. Note
	 * that this is not true for {@code 0}, both in case of explicitly naming it and
	 * with the special {@code OTHERS} exception.
	 */
	public boolean isSettingErrorCodeForException(String exceptionName) {
		// A name without its own entry falls back to the code of OTHERS. For example, with "OTHERS
		// = 0" any unlisted name yields false, and if OTHERS is absent as well the result is
		// false.
		Integer errorCode = exceptionsSpecifiction.get(exceptionName);
		if(errorCode == null) {
			if(OTHERS.equals(exceptionName)) {
				return false;
			}
			return isSettingErrorCodeForException(OTHERS);
		}
		if(errorCode == 0) {
			return false;
		}
		return true;
	}

}
