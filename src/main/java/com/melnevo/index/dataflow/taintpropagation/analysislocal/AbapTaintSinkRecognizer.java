package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Searches given control flow nodes for ABAP-specific taint sinks like data flow
 * to OS commands, or reading from databases.
 */
public class AbapTaintSinkRecognizer {

	/**
	 * Every template uses the %variableName% placeholder, which the sink lookup fills with the
	 * matched variable.
	 */
	private static final String OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE = "Tainted variable '%variableName%' determines which dataset is loaded.";
	private static final String OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE = "OPEN DATASET FILTER using tainted variable '%variableName%'";
	private static final String SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Call target determined by tainted variable '%variableName%'";
	private static final String OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "OS command injection with tainted variable '%variableName%'";
	private static final String COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "ABAP Command Injection with tainted variable '%variableName%'";
	private static final String NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Native SQL injection with tainted variable '%variableName%'";
	private static final String LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE = "Loop bound influenced by tainted variable '%variableName%'";
	private static final String GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE = "Submitted method determined by tainted variable '%variableName%'";
	private static final String GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE = "Name of called entity is influenced by tainted variable '%variableName%'";

	private static final String OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "'%variableName%' may be tainted in dynamic OpenSQL statement.";
	private static final String USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE = "'%variableName%' may be tainted in OpenSQL statement.";

	/** Logger used to trace exceptional behavior. */
	private final ISolmeRioLogger logger;


	/** Constructor. */
	public AbapTaintSinkRecognizer(ISolmeRioLogger logger) {
		// Passed to every sink lookup so that problems during resolution can be reported.
		this.logger = logger;
	}


	/**
	 * Searches the given control flow node for tainted sinks.
	 */
	/* package */PairList<TaintGraphReferenceBase, TaintGraphSink> getAbapSinkRelations(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state, ITokenElement element) throws SolmeRioException {

		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();

		List<IToken> tokens = node.getTokens();
		// Every check below reads tokens at fixed indices up to 2 without its own bounds test, for
		// example the READ/INSERT REPORT check. This early return keeps those reads in range.
		if (tokens.size() <= 2) {
			// We assume that none of the following patterns will match such
			// short statements
			return PairList.emptyPairList();
		}

		// Each check adds to the same list independently. One statement can therefore yield
		// several sinks, for example CALL FUNCTION with a dynamic name, which also matches the
		// CALL IDENTIFIER check only if the second token is an identifier.
		checkForOpenDatasetFilterSink(state, element, sinkRelations, tokens);
		checkForCallSystemFunctions(node, state, element, sinkRelations, tokens);
		checkForReadInsertReportSink(state, element, sinkRelations, tokens);
		checkForGenerateSubroutineSink(state, element, sinkRelations, tokens);
		checkForExecSQLSink(state, element, sinkRelations, tokens);
		checkForLoopIterationLimitSink(node, state, element, sinkRelations, tokens);
		checkForOpenDatasetSink(state, element, sinkRelations, tokens);
		checkForGenericModuleExecutionSink(state, element, sinkRelations, tokens);
		checkForOpenSqlInjectionSinks(node, state, element, sinkRelations, tokens);
		checkForSystemCommandInjection(state, element, sinkRelations, tokens);

		return sinkRelations;
	}

	private void checkForOpenSqlInjectionSinks(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// The keyword must be the first token, so only statements starting with one of these
		// OpenSQL keywords are considered.
		if (tokens.size() >= 2 && EnumSet
				.of(ETokenType.SELECT, ETokenType.DELETE, ETokenType.UPDATE, ETokenType.INSERT, ETokenType.MODIFY)
				.contains(tokens.get(0).getType())) {
			for (String read : node.getReadWriteInfo().getReads()) {
				// A read variable counts as a dynamic OpenSQL part only if it appears alone in
				// parentheses somewhere in the statement. Every other read is reported as a
				// user-dependent database access instead.
				if (isEnclosedByParentheses(read, tokens)) {
					// (identifier) where identifier is the variable name
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(read,
							OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.SQL_INJECTION,
							element, logger));
				} else {
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(read,
							USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE, state, tokens,
							ETaintSinkType.USER_DEPENDENT_DB_ACCESS, element, logger));
				}
			}
		}
	}

	private static boolean isEnclosedByParentheses(String variableName, List<IToken> tokens) {
		// Every occurrence of "( identifier )" is checked, not just the first. The identifier is
		// always at lParenIndex + 1.
		for (Integer lParenIndex : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[] { ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN })) {
			// The comparison ignores case against the read name as given by the read/write
			// info.
			if (tokens.get(lParenIndex + 1).getText().equalsIgnoreCase(variableName)) {
				return true;
			}
		}
		return false;
	}

	private void checkForGenericModuleExecutionSink(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// Only the keyword directly after CALL decides whether the dynamic-name search runs. CALL
		// with a literal is handled by checkForCallSystemFunctions.
		if (tokens.size() >= 3 && TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.CALL })) {
			ETokenType calledEntityType = tokens.get(1).getType();
			if (EnumSet.of(ETokenType.TRANSACTION, ETokenType.FUNCTION, ETokenType.METHOD).contains(calledEntityType)) {
				checkForDynamicGenericModuleExecution(state, element, sinkRelations, tokens);
			}

		}

		if (tokens.size() >= 2 && TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.SUBMIT })) {
			// There can be statements of the form SUBMIT (program_name) , which
			// we do not support so far.
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(1).getText().toLowerCase(),
					GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OTHER,
					element, logger));
		}
	}

	/**
	 * Search for invocations of the form
	 * 
	 * <pre>
	 * CALL TRANSACTION (transaction_ID) . 
	 * CALL FUNCTION (function_name) . 
	 * CALL METHOD (method_name) .
	 * </pre>
	 * 
	 * or invocations where the name after <code>-&gt;</code> or
	 * <code>=&gt;</code> is given in parentheses:
	 * 
	 * <pre>
	 * CALL METHOD object-&gt;(method_name) .
	 * </pre>
	 */
	private void checkForDynamicGenericModuleExecution(MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// "CALL FUNCTION" or "CALL METHOD" or "CALL TRANSACTION" -> skip these
		// tokens, start at pos 2
		int patternStart = 2;
		// The sublist drops the last token, usually the statement's closing dot, so the
		// parenthesized name must sit right after the two keywords. For CALL METHOD (m) . the
		// tokens are CALL METHOD ( m ) . and the name is taken from index 3.
		if (TokenStreamUtils.startsWith(tokens.subList(2, tokens.size() - 1),
				new ETokenType[] { ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN })) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(3).getText().toLowerCase(),
					GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OTHER,
					element, logger));
			// Past CALL, the entity keyword and "( name )", the next candidate position is 5.
			// Otherwise the only skip is a single object token, so an arrow is looked for at index
			// 3.
			patternStart += 3;
		} else {
			patternStart++;
		}

		// Checked after the direct form, so a name given as "obj->(name)" after a static receiver
		// is also reported. The bounds check guards statements that end right after the receiver.
		if (tokens.size() > patternStart
				&& EnumSet.of(ETokenType.ARROW, ETokenType.DOUBLE_ARROW).contains(tokens.get(patternStart).getType())
				&& TokenStreamUtils.startsWith(tokens.subList(patternStart + 1, tokens.size() - 1),
						new ETokenType[] { ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN })) {
			// With the arrow at patternStart, the identifier inside the parentheses sits at
			// patternStart + 2.
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					tokens.get(patternStart + 2).getText().toLowerCase(),
					GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OTHER,
					element, logger));
		}
	}

	/**
	 * Checks if a loop bound is specified through the given tokens. This
	 * accounts for the following cases:
	 * 
	 * <pre>
	 * WHILE ... .
	 * ENDWHILE.
	 * 
	 * DO count TIMES.
	 * ENDDO.
	 * </pre>
	 */
	private void checkForLoopIterationLimitSink(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// Only the plain form "DO var TIMES." with the dot immediately after TIMES is matched. Any
		// additions after TIMES stop the match.
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(),
				new ETokenType[] { ETokenType.DO, ETokenType.IDENTIFIER, ETokenType.TIMES, ETokenType.DOT });
		if (index >= 0) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
					tokens.get(index + 1).getText().toLowerCase(), LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state, tokens,
					ETaintSinkType.OTHER, element, logger));
		}

		// For WHILE every read variable in the condition is treated as influencing the bound.
		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.WHILE })) {
			sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
					LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state, element, tokens, ETaintSinkType.OTHER, logger));
		}
	}

	/**
	 * Checks if there is an injection sinks like in: EXEC SQL <B>variable</B>
	 * <br/>
	 * <br/>
	 * Consquently, we get tokens like:
	 * <code>[EXEC] [SQL] [IDENTIFIER]</code>
	 */
	private void checkForExecSQLSink(MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(),
				new ETokenType[] { ETokenType.EXEC, ETokenType.SQL });
		// The token after EXEC SQL may be absent, so the length is checked before reading index +
		// 2.
		if (index >= 0 && index + 2 < tokens.size()) {
			sinkRelations
					.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(index + 2).getText().toLowerCase(),
							NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
							ETaintSinkType.SQL_INJECTION, element, logger));
		}
	}

	/**
	 * Checks if there is an injection sinks like in: generate subroutine pool <B>variable</B><br/>
	 * <br/>
	 * Consquently, we get four tokens like:<br/>
	 * <code>[GENERATE] [SUBROUTINE] [POOL] [IDENTIFIER]</code>
	 */
	private void checkForGenerateSubroutineSink(MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(),
				new ETokenType[] { ETokenType.GENERATE, ETokenType.SUBROUTINE, ETokenType.POOL });
		// The pool variable follows the three keywords, so the index + 3 read needs this bounds
		// check.
		if (index >= 0 && index + 3 < tokens.size()) {
			sinkRelations.addIfPresent(
					TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(index + 3).getText().toLowerCase(),
							COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens,
							ETaintSinkType.ABAP_COMMAND_INJECTION, element, logger));
		}
	}

	/**
	 * Checks if there is an injection sinks like in: READ REPORT variable or
	 * INSERT REPORT variable. <br/>
	 * <br/>
	 * Consquently, we get two tokens like:<br/>
	 * <code>[REPORT] [IDENTIFIER]</code>
	 */
	private void checkForReadInsertReportSink(MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// Indices 0 to 2 are safe here because statements shorter than three tokens never reach
		// this check.
		if (EnumSet.of(ETokenType.READ, ETokenType.INSERT).contains(tokens.get(0).getType())
				&& tokens.get(1).getType() == ETokenType.REPORT) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(2).getText().toLowerCase(),
					COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.ABAP_COMMAND_INJECTION,
					element, logger));
		}
	}

	/**
	 * Checks for call system functions. What we are looking for is a call with
	 * the cmd first argument being a variable, as is done in:<br/>
	 * CALL 'SYSTEM' ID 'COMMAND' FIELD variable<br/>
	 * or<br/>
	 * CALL 'ThWpInfo' ID ...
	 */
	private void checkForCallSystemFunctions(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state,
			ITokenElement element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.CALL, ETokenType.CHARACTER_LITERAL })) {
			String literalText = tokens.get(1).getText();
			// Literal text includes its quotes and is compared without regard to case. All read
			// variables of the statement become sinks, not just the FIELD argument.
			if (literalText.equalsIgnoreCase("'SYSTEM'") || literalText.equalsIgnoreCase("'ThWpInfo'")) {
				sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
						OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens, ETaintSinkType.OS_COMMAND,
						logger));
			}
		}

		if (TokenStreamUtils.startsWith(tokens,
				new ETokenType[] { ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL })) {
			// For CALL FUNCTION the function name literal is the third token.
			String literalText = tokens.get(2).getText();
			if (literalText.equalsIgnoreCase("'RFC_REMOTE_EXEC'") || literalText.equalsIgnoreCase("'RFC_REMOTE_PIPE'")) {
				sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
						OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens, ETaintSinkType.OS_COMMAND,
						logger));
			}
		}
	}

	/**
	 * Checks for taint sink injection points like <br>
	 * <code>CALL t_system_command.</code>
	 */
	private void checkForSystemCommandInjection(MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// This also matches CALL followed by an identifier keyword-like token only when the
		// scanner typed it as IDENTIFIER. Forms such as CALL FUNCTION are excluded by their token
		// type.
		if (TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.CALL, ETokenType.IDENTIFIER })) {
			String literalText = tokens.get(1).getText();
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(literalText.toLowerCase(),
					SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OS_COMMAND,
					element, logger));
		}
	}

	/**
	 * Checks for a filter sink. We are looking for a <code>OPEN DATASET</code>
	 * call with a <code>FILTER</code> argument like this:<br/>
	 * OPEN DATASET dataset FOR INPUT IN BINARY MODE FILTER filter.
	 */
	private void checkForOpenDatasetFilterSink(MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		int openDataSetIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0,
				new ETokenType[] { ETokenType.OPEN, ETokenType.DATASET });

		if (openDataSetIndex != -1) {
			// The search for FILTER starts at OPEN DATASET, so a FILTER appearing earlier in the
			// statement is ignored.
			int filterIdentifierIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, openDataSetIndex,
					new ETokenType[] { ETokenType.FILTER, ETokenType.IDENTIFIER });
			if (filterIdentifierIndex != -1) {
				IToken identifierToken = tokens.get(filterIdentifierIndex + 1);
				sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(
						identifierToken.getText().toLowerCase().toLowerCase(),
						OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OS_COMMAND, element,
						logger));
			}
		}
	}

	/**
	 * Checks for a injection sink. We are looking for an <code>OPEN DATASET</code>
	 * call with file name argument like this:<br/>
	 * OPEN DATASET variable.
	 */
	private void checkForOpenDatasetSink(MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens)
			throws SolmeRioException {
		// This matches only when the dataset name is a bare identifier directly after OPEN
		// DATASET. A literal file name yields no sink.
		int openDataSetIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0,
				new ETokenType[] { ETokenType.OPEN, ETokenType.DATASET, ETokenType.IDENTIFIER });

		if (openDataSetIndex != -1) {
			IToken identifierToken = tokens.get(openDataSetIndex + 2);
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(identifierToken.getText().toLowerCase(),
					OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.FILENAME, element, logger));
		}
	}

}
