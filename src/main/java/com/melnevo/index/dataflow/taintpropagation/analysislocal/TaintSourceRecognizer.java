package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Locale;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Recognizes taint sources, i.e. statements that read untrusted input (user or
 * request input, files, environment) into variables.
 */
public class TaintSourceRecognizer {

	/** Lower-case names of calls and keywords that deliver untrusted input. */
	private static final Set<String> SOURCE_NAMES = Set.of("getparameter", "getheader", "getquerystring",
			"readline", "nextline", "getenv", "get_form_field", "get_form_fields", "get_header_field", "get_cdata",
			"upload", "gui_upload", "dataset");

	/** Not instantiable. */
	private TaintSourceRecognizer() {
	}

	/**
	 * Returns the sources in the given node with the new references of the
	 * variables they taint. The new references are registered in the state.
	 */
	static PairList<TaintGraphSource, TaintGraphReferenceBase> getSourceRelations(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state, MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			ITokenElement element) throws SolmeRioException {
		// Nodes without a source token yield this empty list, and the state is left unchanged.
		PairList<TaintGraphSource, TaintGraphReferenceBase> relations = new PairList<>();
		// Only the first matching token is used. One source token makes the whole node a source.
		IToken sourceToken = findSourceToken(node);
		if (sourceToken == null) {
			return relations;
		}
		// One location spans all tokens of the node and is shared by every source created below.
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(node.getTokens(), element);
		// Every variable the node writes becomes tainted, not just the one fed by the source call.
		// Each write takes its own SSA number.
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			String variable = write.getChangedVariable();
			TaintGraphReferenceBase newReference;
			if (state.containsReferenceFor(variable)) {
				// An existing reference is cloned so it keeps its kind and gets the new SSA
				// number.
				newReference = state.getReferenceFor(variable).cloneWithNewSSA(ssaCreator.getNextSSA(), location);
			} else {
				newReference = new VariableTaintGraphReference(variable, ssaCreator.getNextSSA(), EReferenceType.LOCAL,
						null, state.getMethodIdentifier());
			}
			// Replaces the variable's current reference, so the tainted version supersedes earlier
			// ones.
			state.putReferenceFor(variable, newReference);
			// The source is anchored at the first token naming the variable, or at the source
			// token if none does.
			relations.add(new TaintGraphSource(findVariableToken(node, variable, sourceToken), variable, location,
					state.getMethodIdentifier()), newReference);
		}
		return relations;
	}

	/** Returns the first token of the node naming the variable, or else the source token. */
	private static IToken findVariableToken(ControlFlowNode node, String variable, IToken sourceToken) {
		for (IToken token : node.getTokens()) {
			// Case is ignored, so the token "LV_X" matches the variable "lv_x".
			if (token.getText().equalsIgnoreCase(variable)) {
				return token;
			}
		}
		return sourceToken;
	}

	/** Returns the first token of the node naming a source, or null. */
	private static IToken findSourceToken(ControlFlowNode node) {
		for (IToken token : node.getTokens()) {
			// Locale.ROOT keeps lower-casing independent of the default locale, such as Turkish
			// dotted I. The set entries are lower case.
			if (SOURCE_NAMES.contains(token.getText().toLowerCase(Locale.ROOT))) {
				return token;
			}
		}
		return null;
	}
}
