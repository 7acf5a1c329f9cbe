package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * TaintSource that can be used as a reference (= node) in a Taint graph. A
 * source is a node were the taint is set e.g., a method parameter.
 */
public class TaintGraphSource extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/** The taint source informations. */
	private final String taintedVariable;

	public TaintGraphSource(IToken token, String variableName, TextRegionLocation textRegionLocation, String referenceContainerMethodId) {
		// The super call must come first, so a null token is only caught by the assertion after
		// getReferenceName has already been called with it.
		super(TaintAnalysisUtils.getReferenceNameForSourceOrSink(token, variableName),
				// The initial SSA index is 0.
				"0",
				EReferenceType.SOURCE,
				textRegionLocation,
				referenceContainerMethodId);
		CCSMAssert.isNotNull(token);
		this.taintedVariable = token.getText();

	}

	@Override
	public String toString() {
		return "Source_" + this.getReferenceName();
	}

	/** Unsupported operation */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
		// Sources, like sinks, keep SSA index "0" and may not be copied with a new index.
		throw new UnsupportedOperationException("Should not overwrite Taint sinks (with new SSAindex).");
	}

	/** Returns the relevant information for the finding. */
	@Override
	public String toFindingDescription() {
		return "This source taints the variable '" + taintedVariable + "'.";
	}

	// ===== Getter =====

	/** The tainted variable */
	public String getTaintedVariable() {
		return taintedVariable;
	}
}
