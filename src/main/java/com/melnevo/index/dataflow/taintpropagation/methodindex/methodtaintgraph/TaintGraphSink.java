package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * TaintSink that can be used as a reference (= node) in a Taint graph. A sink
 * is a node were the taint is used e.g., a method is invoked.
 */
public class TaintGraphSink extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/** The taint sink informations. */
	private final String description;

	/** The sink type. */
	private final ETaintSinkType sinkType;

	/** The tainted variable name */
	private final String taintedVariableName;

	public TaintGraphSink(IToken referenceToken, TextRegionLocation textRegionLocation, String variableName, String description, ETaintSinkType sinkType, String referenceContainerMethodId) {
		// Sinks always start at SSA index "0" and are never re-indexed (see cloneWithNewSSA), so
		// every sink with the same name and method maps to one node.
		super(TaintAnalysisUtils.getReferenceNameForSourceOrSink(referenceToken, variableName),
				// The initial SSA index is 0.
				"0",
				EReferenceType.SINK,
				textRegionLocation,
				referenceContainerMethodId);

		this.taintedVariableName = variableName;

		this.description = description;

		this.sinkType = sinkType;

	}

	@Override
	public String toString() {
		return "Sink_" + this.getReferenceName();
	}

	/** Unsupported operation */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
		// Sinks are fixed points of the graph, so a copy with a new SSA index is refused.
		throw new UnsupportedOperationException("Should not overwrite Taint sinks (with new SSAindex).");
	}

	/** Returns the relevant information for the finding. */
	@Override
	public String toFindingDescription() {
		return description;
	}

	// ===== Getter =====

	/** The tainted variable name */
	public String getTaintedVariableName() {
		return this.taintedVariableName;
	}

	/** The sink type. */
	public ETaintSinkType getSinkType() {
		return this.sinkType;
	}

	// ===== Utility methods =====

	/** The message to create a finding. */
	public String getFindingMessage(TaintGraphSource source) {
		// Fills both placeholders of the template. A placeholder the template lacks is left as is;
		// one without a matching value stays in the message literally.
		return this.sinkType.findingMessageTemplate.replace("%(sourceVariableName)", source.getTaintedVariable()).replace("%(sinkVariableName)", getTaintedVariableName());
	}

}
