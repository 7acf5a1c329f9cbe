/*
 * Finds taint sinks in one control flow node and pairs each with the tainted variable that reaches
 * it. getSinkRelations skips synthetic or token-less nodes, then dispatches on the element's
 * language: ABAP goes to a fresh ABAP recognizer, Java to the local check, and any other language
 * gets an empty list. For Java, a node whose tokens mention "println" is a sink, and each variable
 * the node reads that the analysis state knows is paired with a new sink spanning the node's
 * tokens. getSinkIfKnownVariable, getSinksForAllReadKnownVariables and createLocationForTokens are
 * package-visible so other recognizers can build sinks the same way.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class contains logic to recognize which variables contained in statements
 * are tainted.
 */
public class TaintSinkRecognizer {

	/**
	 * Package-visible placeholder that is replaced by the variable name in each sink description
	 * template. For example, a read of x gives "Tainted variable x is printed here."
	 */
	static final String VARIABLE_NAME_PLACEHOLDER = "%variableName%";
	private static final String PRINTLN_SINK_DESCRIPTION_TEMPLATE = "Tainted variable %variableName% is printed here.";

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private TaintSinkRecognizer() {
	}

	/**
	 * Recognizes sinks caused by the given node and returns the associated relations
	 * between sinks and the tainted variables
	 */
	public static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinkRelations(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state, ITokenElement element, ISolmeRioLogger logger)
			throws SolmeRioException {
		// Nodes are rejected here before dispatch. On the Java path this also keeps
		// getSinkIfKnownVariable from getting the empty token list it throws on.
		if (node.isSynthetic() || node.getTokens().isEmpty()) {
			return PairList.emptyPairList();
		}
		switch (element.getLanguage()) {
		case ABAP:
			return new AbapTaintSinkRecognizer(logger).getAbapSinkRelations(node, state, element);
		case JAVA:
			return getJavaSinkRelations(node, state, element, logger);
		default:
			return PairList.emptyPairList();
		}
	}

	/**
	 * If the given potentially tainted variable is tainted according to the current
	 * state, the tainted variable is returned.
	 */
	static Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> getSinkIfKnownVariable(
			String potentialVariableName, String sinkDescriptionTemplate,
			MethodTaintGraphGenerationAnalysisState state, List<IToken> sinkStatementTokens, ETaintSinkType type,
			ITokenElement element, ISolmeRioLogger logger) throws SolmeRioException {
		// The state is checked before the token list is, so an unknown variable yields empty
		// without an exception, even when the token list is empty.
		if (!state.containsReferenceFor(potentialVariableName)) {
			return Optional.empty();
		}

		if (sinkStatementTokens.isEmpty()) {
			throw new IllegalArgumentException("Cannot create sink for empty tokens");
		}

		// Every occurrence of the placeholder is replaced, not only the first.
		String description = sinkDescriptionTemplate.replace(VARIABLE_NAME_PLACEHOLDER, potentialVariableName);
		// The sink is anchored at the first token. Its location runs from the first token's offset
		// to the last token's offset.
		TaintGraphSink sink = new TaintGraphSink(sinkStatementTokens.get(0),
				createLocationForTokens(sinkStatementTokens, element), potentialVariableName, description, type,
				state.getMethodIdentifier());

		TaintGraphReferenceBase reference = state.getReferenceFor(potentialVariableName);
		// getReferenceFor can still return null after containsReferenceFor was true. In that case
		// a warning is logged and no relation is produced.
		if (reference == null) {
			logger.warn("Did not find reference for read variable " + potentialVariableName + "(" + element.getName()
					+ ")");
			return Optional.empty();
		} else {
			return Optional.of(new Pair<>(reference, sink));
		}
	}

	private static PairList<TaintGraphReferenceBase, TaintGraphSink> getJavaSinkRelations(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state, ITokenElement element, ISolmeRioLogger logger) throws SolmeRioException {
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
		// This is a substring test on the token list's string form, so any node whose rendered
		// tokens contain "println" counts as a print sink of type OTHER.
		if (node.getTokens().toString().contains("println")) {
			sinkRelations.addAll(getSinksForAllReadKnownVariables(node, PRINTLN_SINK_DESCRIPTION_TEMPLATE, state,
					element, node.getTokens(), ETaintSinkType.OTHER, logger));
		}
		return sinkRelations;
	}

	/** Creates a location object from the given tokens. */
	static TextRegionLocation createLocationForTokens(List<IToken> tokens, ITokenElement element) throws SolmeRioException {
		// Both ends use token start offsets, so the region stops at the start of the last token.
		// An empty list would make get(0) throw IndexOutOfBoundsException.
		return ResourceUtils.createTextRegionLocationForFilteredOffsets(element, tokens.get(0).getOffset(),
				tokens.get(tokens.size() - 1).getOffset());
	}

	/**
	 * Checks all reads for the given node and returns any taint relations between
	 * (still) tainted variables and the given sink.
	 */
	static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinksForAllReadKnownVariables(ControlFlowNode node,
			String sinkDescriptionTemplate, MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			List<IToken> tokens, ETaintSinkType type, ISolmeRioLogger logger) throws SolmeRioException {
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
		// Each read variable gives at most one relation. Reads unknown to the state are skipped.
		for (String read : node.getReadWriteInfo().getReads()) {
			Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> optionalSinkRelation = getSinkIfKnownVariable(read, sinkDescriptionTemplate, state,
					tokens, type, element, logger);
			if (optionalSinkRelation.isPresent()) {
				sinkRelations.add(optionalSinkRelation.get().getFirst(), optionalSinkRelation.get().getSecond());
			}
		}
		return sinkRelations;
	}
}
