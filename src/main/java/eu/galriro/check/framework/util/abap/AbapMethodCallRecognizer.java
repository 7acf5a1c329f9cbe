package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A recognizer for the different variants for method calls in ABAP.
 */
public class AbapMethodCallRecognizer {

	/** the name of the built-in methods convert and cast */
	private static final String CONV_LITERAL = "CONV";

	private static final String CAST_LITERAL = "CAST";

	/**
	 * The sections that can be contained in a method call, roughly corresponding
	 * to {@link MethodCallInfo} members with the same name (but upper case) .
	 */
	private static final EnumSet<ETokenType> PARAMETER_TOKEN_TYPES = EnumSet.of(ETokenType.EXPORTING,
			ETokenType.IMPORTING, ETokenType.RECEIVING, ETokenType.CHANGING, ETokenType.EXCEPTIONS);

	/** Tokens that can terminate a parameter. */
	private static final EnumSet<ETokenType> PARAMETER_TERMINATING_TOKENS = EnumSet.of(ETokenType.EXPORTING,
			ETokenType.IMPORTING, ETokenType.RECEIVING, ETokenType.CHANGING, ETokenType.EXCEPTIONS, ETokenType.DOT,
			ETokenType.RPAREN, ETokenType.EQ);

	/**
	 * The class is instantiated just early enough so that we can call its single
	 * parsing method.
	 */

	/** The token stream of the entire code or the sub code with the method call. */
	private List<IToken> tokens;

	/**
	 * The position inside the token stream, used to determine whether
	 * {@link #tokens} has already been completely scanned by the recognizer.
	 */
	private int currentPosition = 0;

	/**
	 * The info with details about the method call. If the parsing fails, this class
	 * is discarded entirely along with this data member.
	 */
	private final MethodCallInfo details = new MethodCallInfo();

	/* -------------------------------------------------------------------------------------------------- */
	/* PUBLIC API */
	/* -------------------------------------------------------------------------------------------------- */

	/**
	 * Creates a new AbapMethodCallRecognizer, parses the given token stream and
	 * returns the {@link MethodCallInfo} if possible and {@link Optional#empty()}
	 * otherwise.
	 */
	public static Optional<MethodCallInfo> parse(List<IToken> tokens) {
		AbapMethodCallRecognizer recognizer = new AbapMethodCallRecognizer(tokens);
		return recognizer.parseMethodCall();
	}

	/* -------------------------------------------------------------------------------------------------- */
	/* SETUP THE RECOGNIZER AND KICK-OFF PARSING */
	/* -------------------------------------------------------------------------------------------------- */

	/** Constructor for an {@link AbapMethodCallRecognizer}. */
	private AbapMethodCallRecognizer(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/**
	 * Parses the method call, sets the {@link MethodCallInfo} of this instance if
	 * possible or returns {@link Optional#empty()} otherwise.
	 */
	private Optional<MethodCallInfo> parseMethodCall() {
		// Check if call of form "PERFORM foo"
		if (!tokens.isEmpty() && tokens.size() >= 2) {
			// The PERFORM form is handled by a separate parser that restarts at index 0 and keeps
			// its own position and result, so nothing parsed here carries over.
			if (isTokenType(currentPosition, ETokenType.PERFORM)) {
				return parsePerformCall(tokens);
			}
		} else {
			return Optional.empty();
		}

		// Assignments before the call
		if (EnumSet.of(ETokenType.ARROW, ETokenType.EQ).contains(tokens.get(currentPosition + 1).getType())) {
			if (!parseAssignee()) {
				return Optional.empty();
			}
		}

		// CALL FUNCTION or CALL METHOD
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION)) {
			// Skips both CALL and FUNCTION; the function name is expected directly after them.
			currentPosition += 2;
			details.setFunctionCall(true);
		} else {
			// Optional, can be omitted
			skipOptionalTokens(ETokenType.CALL, ETokenType.METHOD);
		}

		// No tokens left after skipping
		if (tokens.size() <= currentPosition) {
			return Optional.empty();
		}

		// Parsing class and Method name
		if (isTokenType(currentPosition, ETokenType.IDENTIFIER)) {
			if (!parseMethodName()) {
				return Optional.empty();
			}
		} else {
			if (isTokenType(currentPosition, ETokenType.CHARACTER_LITERAL)) {
				// A quoted name such as 'FUNC' loses only its surrounding single quotes; inner
				// text is kept unchanged.
				details.methodName = StringUtils.stripSuffix(
						StringUtils.stripPrefix(tokens.get(currentPosition).getText(), "'"), "'");
				currentPosition++;
			} else {
				return Optional.empty();
			}
		}

		// The built-in convert and cast methods are not handled
		if (details.methodName.equalsIgnoreCase(CAST_LITERAL) || details.methodName.equalsIgnoreCase(CONV_LITERAL)) {
			return Optional.empty();
		}

		// Main parsing loop for the parameters
		int positionBeforeParameters = currentPosition;
		if (!parseParameters()) {
			return Optional.empty();
		}

		// we got to the end and did not parse anything, so we already had nothing left
		if (currentPosition == positionBeforeParameters) {
			return Optional.empty();
		}

		// All parse paths leave the position inside the list, so this read cannot go out of
		// bounds.
		if (!isTokenType(currentPosition, ETokenType.DOT)) {
			// a method call must end with a dot
			return Optional.empty();
		}

		return Optional.of(details);
	}

	/**
	 * Advances the iteration in the tokenList by a given distance
	 * {@link #currentPosition}. Returns true if the position is still within the
	 * range, false if it is not.
	 */
	private boolean advance(int distance) {
		currentPosition += distance;

		// The position may now equal the list size; callers that see false must not read the
		// current token again.
		return currentPosition < tokens.size();
	}

	/**
	 * Skip tokens of given type until it does not correspond to any of the
	 * optionalTypes.
	 */
	private void skipOptionalTokens(ETokenType optionalType, ETokenType... optionalTypesRest) {
		EnumSet<ETokenType> types = EnumSet.of(optionalType, optionalTypesRest);
		// Precondition: the current position is within the list. The loop stops at the last token
		// instead of moving past it.
		while (types.contains(tokens.get(currentPosition).getType())) {
			if (!advance(1)) {
				return;
			}
		}
	}

	/**
	 * Parse the method's container name and its name or only its name. Returns true
	 * if the parsing was successful or false if it was not because all tokens have
	 * been parsed.
	 */
	private boolean parseMethodName() {
		// Static call with =>
		if (isTokenType(currentPosition + 1, ETokenType.EQGT)) {
			// For "Foo=>Bar" the container is "Foo" and the method is "Bar". The token after "=>"
			// is read without a type check.
			details.methodContainerName = tokens.get(currentPosition).getText();
			details.isStaticCall = true;
			// Example tokens: Foo => Bar
			// the method name is two tokens after the container name
			details.methodName = tokens.get(currentPosition + 2).getText();

			// A false result here means the name was the last token, so no parameters or dot can
			// follow.
			if (!advance(3)) {
				return false;
			}
		} else {
			// special instance call
			if (isTokenType(currentPosition + 1, ETokenType.ARROW)) {
				// Starts empty so the segments can be joined. For "a1->a2->b" the result is
				// container "a1->a2" and method "b".
				details.methodContainerName = "";
				details.isStaticCall = false;
				// Search for the contents of the containerMethodName
				while (isTokenType(currentPosition + 1, ETokenType.ARROW)) {
					// Example tokens: a1 -> a2 -> b
					// Identifiers and ARROW tokens alternate, so we jump 2 positions each
					details.methodContainerName = details.methodContainerName + tokens.get(currentPosition).getText();
					// Advance 2 positions to get past the ARROW
					if (!advance(2)) {
						return false;
					}
					// possible to have multiple ARROW tokens. Example: a1->a2->a3->b()
					if (isTokenType(currentPosition + 1, ETokenType.ARROW)) {
						details.methodContainerName = details.methodContainerName + "->";
					}
				}

				// the current position now has the identifier of the method name;
				details.methodName = tokens.get(currentPosition).getText();
				// Step one position further, the next one are the params of the call
				if (!advance(1)) {
					return false;
				}

			} else {
				// local call - identifier is present

				details.methodName = tokens.get(currentPosition).getText();
				// Step one position further, the next one are the params of the call
				if (!advance(1)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Check if the token at the given position has the given type. Asserts that
	 * the position is within the token list.
	 * 
	 * @param position The position in the tokenList to be checked.
	 * 
	 * @param type     The expected type on the specified position
	 * 
	 * @return Whether the token at the given position has the given type.
	 */
	private boolean isTokenType(int position, ETokenType type) {

		// An out-of-range position fails the assertion instead of returning false. Callers must
		// check bounds first, or rely on advance having returned true.
		CCSMAssert.isTrue(tokens.size() > position,
				"Out of bounds of the token list (" + position + " >= " + tokens.size() + ")");

		return tokens.get(position).getType() == type;
	}

	/**
	 * Parse parameters for the method call. Returns true if the parsing was
	 * successful or false if it was not because all tokens have been parsed already
	 * {@link #currentPosition} >= {@code tokens.size()}.
	 */
	private boolean parseParameters() {

		// parse parameters
		if (!isTokenType(currentPosition, ETokenType.LPAREN)) {
			// EXPORTING and others parsing
			return parseParameterDeclarations(details);
		} else {
			// move to the token after LPAREN
			if (!advance(1)) {
				return false;
			}

			// Handles an empty argument list "( )". The RPAREN must not be the last token, because
			// the closing dot still has to follow it.
			if (skipMandatoryToken(ETokenType.RPAREN)) {
				return true;
			}

			// Check - if LPAREN after IDENT and followed by RParen
			if (isTokenType(currentPosition, ETokenType.IDENTIFIER)
					&& isTokenType(currentPosition + 1, ETokenType.RPAREN)) {
				// Save the unnamed parameter and advance the index past the RPAREN
				details.unnamedParameters
						.add(AbapLanguageFeatureParser.normalizeVariable(tokens.get(currentPosition).getText()));

				if (!advance(2)) {
					return false;
				}
			} else {

				// "( p = v ... )" without a section keyword is treated the same as an implicit
				// EXPORTING list.
				if (isTokenType(currentPosition + 1, ETokenType.EQ)) {
					// parse named parameters
					return parseNamedParameters();
				} else {

					// Handles "( EXPORTING ... IMPORTING ... )". The sections must be followed by
					// RPAREN; if none are present, this requires an immediate RPAREN.
					if (!parseParameterDeclarations(details)) {
						return false;
					}

					if (!skipMandatoryToken(ETokenType.RPAREN)) {
						return false;
					}

				}
			}
		}

		return true;
	}

	/**
	 * Parses named parameters of the form identifier = expression, followed by a
	 * closing parenthesis. Returns true, if parsing was successful, false
	 * otherwise.
	 */
	private boolean parseNamedParameters() {

		try {
			parseParameterListInto(details.namedParameters);
		} catch (MethodCallParserException e) {
			return false;
		}

		if (!skipMandatoryToken(ETokenType.RPAREN)) {
			return false;
		}
		return true;

	}

	/**
	 * If the given token is found on the current position, it is skipped. Returns
	 * {@code true}, if the token was skipped without reaching the end of
	 * {@link #tokens}.
	 */
	private boolean skipMandatoryToken(ETokenType expectedType) {
		if (isTokenType(currentPosition, expectedType)) {
			if (advance(1)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Parse assignment before the call in case it is present
	 * 
	 * @return true, if the parsing was successful or false if the end of the
	 *         token list was reached.
	 */
	private boolean parseAssignee() {
		// Assignees before; parse all identifier
		String identifierStart = "";
		int startPosition = currentPosition;
		// Collects the reference chain on the left side, such as "a->b->" for "a->b->c = ...". The
		// chain is kept only if an EQ follows.
		while (isTokenType(currentPosition + 1, ETokenType.ARROW)) {
			identifierStart += AbapLanguageFeatureParser.normalizeVariable(tokens.get(currentPosition).getText()) + "->";
			if (!advance(2)) {
				return false;
			}
		}

		// it is fine for now as long as it just has an '='
		if (isTokenType(currentPosition + 1, ETokenType.EQ)) {
			details.assignee = identifierStart
					+ AbapLanguageFeatureParser.normalizeVariable(tokens.get(currentPosition).getText());
			if (!advance(2)) {
				return false;
			}
		} else {
			currentPosition = startPosition;
		}

		return true;
	}

	/**
	 * Parses a call that starts with "PERFORM xyz"
	 */
	private Optional<MethodCallInfo> parsePerformCall(List<IToken> tokens) {
		// These locals hide the fields on purpose, but isTokenType still reads the field list. The
		// field list is the same list that was passed in, so the two agree.
		int currentPosition = 0;
		MethodCallInfo details = new MethodCallInfo();
		details.isFormCall = true;
		if (!tokens.isEmpty() && tokens.size() >= 2) {
			if (isTokenType(currentPosition, ETokenType.PERFORM)) {
				currentPosition++;
				if (isTokenType(currentPosition, ETokenType.IDENTIFIER)) {
					details.methodName = tokens.get(currentPosition).getText();
					currentPosition++;
					// Every token other than USING or CHANGING counts as one positional argument.
					// For "PERFORM f USING a b." the parameters are a and b.
					while (tokens.size() > currentPosition && !isTokenType(currentPosition, ETokenType.DOT)) {
						// Skip USING and CHANGING keywords
						if (EnumSet.of(ETokenType.USING, ETokenType.CHANGING)
								.contains(tokens.get(currentPosition).getType())) {
							currentPosition++;
						} else {
							// Parameter found
							details.unnamedParameters.add(AbapLanguageFeatureParser
									.normalizeVariable((tokens.get(currentPosition).getText())));
							currentPosition++;

						}

					}

					// only possible case to exit the loop:
					// no more tokens or last token is a dot
					if (isTokenType(currentPosition, ETokenType.DOT)) {
						return Optional.of(details);
					}

				} else {
					return Optional.empty();
				}
			} else {
				return Optional.empty();
			}
		} else {
			return Optional.empty();
		}

		return Optional.empty();
	}

	/**
	 * Parse the parameter sections (EXPORTING, IMPORTING, RECEIVING, CHANGING,
	 * EXCEPTIONS) starting at the current position.
	 * 
	 * @return true, if parsing was fine or false if parsing failed or the token
	 *         list ends.
	 */
	private boolean parseParameterDeclarations(MethodCallInfo details) {
		try {
			// Runs through any number of sections in any order. A repeated section adds its
			// entries to the same map, and a later entry with the same formal name replaces the
			// earlier one.
			while (PARAMETER_TOKEN_TYPES.contains(tokens.get(currentPosition).getType())) {
				if (!parseParameterDeclarationSection(details)) {
					return false;
				}
			}
			return true;
		} catch (MethodCallParserException e) {
			return false;
		}
	}

	/**
	 * Parse a single parameter section, starting at its section keyword, and
	 * advance the index after the section. Returns true, if parsing was
	 * successful, false if the token list ended.
	 */
	private boolean parseParameterDeclarationSection(MethodCallInfo details) throws MethodCallParserException {
		// The keyword type is read before advancing, because advancing moves past it.
		ETokenType sectionType = tokens.get(currentPosition).getType();
		if (!advance(1)) {
			return false;
		}

		switch (sectionType) {
		case EXPORTING:
			parseParameterListInto(details.namedParameters);
			break;
		case IMPORTING:
			parseParameterListInto(details.importingParameters);
			break;
		case CHANGING:
			parseParameterListInto(details.changingParameters);
			break;
		case RECEIVING:
			if (!parseReceivingParameter(details)) {
				return false;
			}
			break;
		case EXCEPTIONS:
			parseParameterListInto(details.exceptions);
			break;
		default:
			// This branch is only reachable if PARAMETER_TOKEN_TYPES gains a type that has no case
			// here.
			CCSMAssert.fail("List of parameterTokenTypes is not in sync with switch cases.");
			break;
		}

		return true;
	}

	/**
	 * Parse receiving parameter. These are not a list like other parameters but a
	 * single VAR = VAR token sequence. Add to {@code details.namedReturnParameter}.
	 * Returns true, if parsing was successful, false if parsing ended. Does not set
	 * {@link #currentPosition} to next token if parsing fails, since in these cases
	 * the analysis fails anyway.
	 * 
	 * @throws MethodCallParserException if the tokens do not match the pattern
	 *                                   "x = y".
	 */
	private boolean parseReceivingParameter(MethodCallInfo details) throws MethodCallParserException {
		/* check tokens are as expected */
		if (!TokenStreamUtils.tokenTypesAt(tokens, currentPosition, ETokenType.IDENTIFIER, ETokenType.EQ,
				ETokenType.IDENTIFIER)) {
			throw new MethodCallParserException(
					"Did not find pattern \"x = y\" in receiving parameter at position " + currentPosition + " .");
		}

		/* add formal and actual parameter */
		String formalParameterName = AbapLanguageFeatureParser.normalizeVariable(tokens.get(currentPosition).getText());
		// Accepts only single identifiers on both sides. For "RECEIVING r = lv_x" the pair becomes
		// (r, lv_x) after normalization.
		String actualParameterReferece = AbapLanguageFeatureParser
				.normalizeVariable(tokens.get(currentPosition + 2).getText());
		// A second RECEIVING section replaces the earlier pair.
		details.namedReturnParameter = new Pair<String, String>(formalParameterName, actualParameterReferece);

		if (!advance(3)) {
			return false;
		}
		return true;
	}

	/**
	 * Parse named arguments of the form "x = y" and add them to the given
	 * parameter list.
	 * 
	 * Throws {@link MethodCallParserException} if the list or its elements do not
	 * match the specified format.
	 */
	private void parseParameterListInto(Map<String, String> parameterList) throws MethodCallParserException {
		/* as long as there are identifiers in the list */
		while (isTokenType(currentPosition, ETokenType.IDENTIFIER)) {
			/* get parameters */
			String formalParameterName = AbapLanguageFeatureParser
					.normalizeVariable(tokens.get(currentPosition).getText());
			if (!isTokenType(currentPosition + 1, ETokenType.EQ)) {
				throw new MethodCallParserException("Did not find pattern \"x = y\" in parameter list element at position "
						+ currentPosition + " of tokenStream " + tokens.toString() + ".");
			}
			String actualParameterReference;
			// A field symbol such as "p = <fs>" is tokenized as LT, IDENTIFIER, GT. It is stored
			// as "<fs>", and the position jumps 5 tokens, past "p = < fs >".
			if (isTokenType(currentPosition + 2, ETokenType.LT)) {
				if (!isTokenType(currentPosition + 4, ETokenType.GT)) {
					throw new MethodCallParserException(
							"Could not parse element as actual parameter at " + currentPosition
									+ " of tokenStream " + tokens.toString() + ".");
				}

				actualParameterReference = "<" + AbapLanguageFeatureParser
						.normalizeVariable(tokens.get(currentPosition + 3).getText()) + ">";
				/* advance position */
				currentPosition += 5;

			} else {
				actualParameterReference = AbapLanguageFeatureParser.normalizeVariable(scanUntilParameterTerminatingToken());
			}

			/* save */
			parameterList.put(formalParameterName, actualParameterReference);
		}
	}

	/**
	 * Scan tokens until end of parameter and give all tokens between
	 * 
	 * Adjust {@link #currentPosition} accordingly, to point to new token.
	 * 
	 * Throws {@link MethodCallParserException} if the parameter list ends before
	 * scanning is finished.
	 */
	private String scanUntilParameterTerminatingToken() throws MethodCallParserException {

		// The search starts after "name =" and skips terminators nested in parentheses, so "p = f(
		// a ) q = 1" stops at the top-level "=".
		int nextTokenIndex = TokenStreamUtils.findFirstTopLevel(
				tokens.subList(currentPosition + 2, tokens.size()), PARAMETER_TERMINATING_TOKENS, Collections.singletonList(ETokenType.LPAREN),
				Collections.singletonList(ETokenType.RPAREN));

		/* end is not within token list */
		if (nextTokenIndex == -1) {
			throw new MethodCallParserException("Did not find closing token of parameter at position " + currentPosition
					+ " of tokenStream " + tokens.toString() + ".");
		}

		/* if the closing token is the beginning of a new parameter, go one back */
		nextTokenIndex += currentPosition + 2;
		// If an "=" is hit, the token before it is the next formal name. Stepping back one leaves
		// that name as the next list element. For example, "p = 1 q = 2" yields "1" for p.
		if (tokens.get(nextTokenIndex).getText().equals("=")) {
			nextTokenIndex -= 1;
		}

		String actualParameterReference = TokenStreamTextUtils
				.concatTokenTexts(tokens.subList(currentPosition + 2, nextTokenIndex), " ");
		// The position now rests on the terminator or the next name, which the caller's loop
		// checks.
		currentPosition = nextTokenIndex;

		return actualParameterReference;
	}

	/**
	 * A container for all information about a method call. Includes all optional
	 * parts expected when a caller wants to resolve the method.
	 * 
	 * The data is centrally stored as field and must be accessed through the
	 * getters.
	 */
	public static class MethodCallInfo {

		/** The name of the called method. */
		private String methodName;

		/**
		 * Contains the name of the container declaring the called method if it was
		 * specified. {@code null} if omitted.
		 */
		private String methodContainerName;

		/** Info about whether it is a static or non-static call. */
		private boolean isStaticCall;

		/**
		 * Whether the call is using a named function or using a method call on his
		 * class Example: <code>SUBMIT_IDOCS( idoc ).</code> vs.
		 * <code>CALL FUNCTION 'test'(idoc).</code>
		 */
		private boolean isFunctionCall = false;

		/** Unnamed parameters are only correct before any named parameters. */
		private List<String> unnamedParameters = new ArrayList<>();
		/** Passed named parameters. */
		private Map<String, String> namedParameters = new HashMap<>();

		/** The assignee. {@code null} if it's omitted */
		private String assignee;

		/** Imported parameters. */
		private Map<String, String> importingParameters = new HashMap<>();

		/** Passed changing parameters. */
		private Map<String, String> changingParameters = new HashMap<>();

		/** The formal and actual parameter of the RECEIVING section. */
		private Pair<String, String> namedReturnParameter;

		/** The passed exceptions */
		private Map<String, String> exceptions = new HashMap<>();

		/** Whether the call is a FORM call or not */
		private boolean isFormCall = false;

		/**
		 * 
		 * @return the name of the called method. If the class scope is required, use
		 *         the {@link #methodContainerName} instead.
		 */
		public String getMethodName() {
			return methodName;
		}

		/**
		 * Contains the name of the container declaring the called method if it was
		 * specified. {@code null} if omitted. Returns null if there is no container
		 * name.
		 */
		public String getMethodContainerName() {
			return methodContainerName;
		}

		/** Whether the method call is a static call */
		public boolean isStaticCall() {
			return isStaticCall;
		}

		/** Whether the call is a function call or not */
		public boolean isFunctionCall() {
			return isFunctionCall;
		}

		/** set if the call is a function call or not */
		public void setFunctionCall(boolean isFunctionCall) {
			this.isFunctionCall = isFunctionCall;
		}

		/**
		 * @return unnamed parameters are only correct before any named parameters
		 */
		public List<String> getUnnamedParameters() {
			return unnamedParameters;
		}

		/** @return passed named parameters */
		public Map<String, String> getNamedParameters() {
			return namedParameters;
		}

		/**
		 * The assignee if it was present, {@code null} otherwise in the method call.
		 */
		public String getAssignee() {
			return assignee;
		}

		/** Imported parameters */
		public Map<String, String> getImportingParameters() {
			return importingParameters;
		}

		/** Changing parameters */
		public Map<String, String> getChangingParameters() {
			return changingParameters;
		}

		/** The formal and actual parameter of the RECEIVING section. */
		public Pair<String, String> getNamedReturnParameter() {
			return namedReturnParameter;
		}

		/** The passed exceptions */
		public Map<String, String> getExceptions() {
			return exceptions;
		}

		/** Returns true if we have a FORM call, and false otherwise */
		public boolean isFormCall() {
			return isFormCall;
		}
	}

	/** An exception that is used when parsing method calls encounters an error. */
	private class MethodCallParserException extends Exception {

		/** Generated serial version UID */
		private static final long serialVersionUID = 1L;

		/** Constructor for an {@link MethodCallParserException}, see {@link Exception}. */
		public MethodCallParserException(String message) {
			super(message);
		}

	}

}
