package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.FindingsCreatorBase;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Converts the findings of the {@link DeadStoreAnalysis} into Melnevo findings. */
public class DeadStoreAnalysisFindingsCreator
		extends FindingsCreatorBase<DataflowAnalysisResult<String, DeadStoreAnalysis.ELiveness>> {

	/** The name of the finding group for findings of this analysis. */
	public static final String FINDINGS_GROUP = "Unused variable or parameter";

	/**
	 * Creates a new findings creator using the given {@link IFalsePositiveFilter}s
	 * to avoid false positives.
	 */
	public DeadStoreAnalysisFindingsCreator(List<IFalsePositiveFilter> filters) {
		super(filters, FINDINGS_GROUP);
	}

	@Override
	protected void createFindingsInGroup(ITokenElement element,
			DataflowAnalysisResult<String, DeadStoreAnalysis.ELiveness> result, FindingGroup group)
			throws SolmeRioException {
		for (ControlFlowNode node : result.getControlFlowGraph().listDepthFirst()) {
			// No findings are reported at synthetic nodes.
			if (node.isSynthetic()) {
				continue;
			}
			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
				String variable = write.getChangedVariable();
				// The stored fact for a node already includes that node's own reads, so a variable
				// read in the same node is LIVE and is not reported.
				DeadStoreAnalysis.ELiveness liveness = result.getFacts().getValue(node, variable);

				// Both checks must hold. DEAD alone would report "++x" if the token list does not
				// record the read.
				if (!variableIsReadAfterWrite(node, variable)
						&& liveness == DeadStoreAnalysis.ELiveness.DEAD) {
					createFinding(element, result.getControlFlowGraph(), node, variable);
				}
			}
		}
	}
	
	/**
	 * Returns true iff the given variable is read after it has been written in the
	 * given node. This is true for some assignments like ++myVar and can be used
	 * to avoid false positives of the analysis.
	 */
	private static boolean variableIsReadAfterWrite(ControlFlowNode node, String variable) {
		List<IToken> nodeTokens = node.getTokens();
		// With three tokens or fewer, no sequence longer than a bare "++x" can be present; the
		// lookup below also needs an identifier after each match.
		if (nodeTokens.size() <= 3) {
			return false;
		}
		List<Integer> positions = TokenStreamUtils.firstTokenOfTypeSequences(nodeTokens, 0,
				new ETokenType[] { ETokenType.PLUSPLUS, ETokenType.IDENTIFIER });
		return positions.stream()
				.anyMatch(position -> nodeTokens.get(position + 1).getText().equals(variable));
	}

	/**
	 * Returns the error message to show for the given node and variable name
	 * depending on the language of the file.
	 */
	@Override
	protected String getMessage(String name, ControlFlowNode node, ELanguage language) {
		// For ABAP, nodes without predecessors are not reported as parameters.
		if (language != ELanguage.ABAP && node.getPredecessors().isEmpty()) {
			return createParameterMessage(name);
		}
		return createMessage(name);
	}

	/**
	 * Returns the message to show when a normal variable is overwritten without
	 * being read in between.
	 */
	static String createMessage(String unusedVariable) {
		return "The value assigned to variable '" + unusedVariable + "' is never read";
	}

	/** Returns the message to show when the parameter is never read. */
	static String createParameterMessage(String unusedParameter) {
		return "The value of parameter '" + unusedParameter + "' is never used";
	}
}
