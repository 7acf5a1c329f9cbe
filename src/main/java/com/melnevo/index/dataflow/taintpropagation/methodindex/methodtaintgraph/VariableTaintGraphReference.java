/*
 * Taint graph reference for a local variable or the return value of a method. It adds a copy with
 * a new SSA index, a finding text and a short string form to the base reference.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * Reference to a variable of a method in a {@link MethodTaintGraph}: a local
 * variable or the return value.
 */
public class VariableTaintGraphReference extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public VariableTaintGraphReference(String variableName, String ssaIndex, EReferenceType type,
			ElementLocation location, String referenceContainerMethodId) {
		super(variableName, ssaIndex, type, location, referenceContainerMethodId);
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
		// Keeps the name, type and containing method and replaces only the SSA index and location,
		// so a new write to the same variable gets a fresh version.
		return new VariableTaintGraphReference(getReferenceName(), newSSA, getType(), location,
				referenceContainerMethodId);
	}

	/** {@inheritDoc} */
	@Override
	public String toFindingDescription() {
		if (getType() == EReferenceType.RETURN_VALUE) {
			return "Return value '" + getReferenceName() + "' may contain tainted data.";
		}
		return "Variable '" + getReferenceName() + "' may contain tainted data.";
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// E.g. a local named value with SSA index 3 prints as L_value^3. Every type other than
		// RETURN_VALUE gets the L_ prefix.
		return (getType() == EReferenceType.RETURN_VALUE ? "R_" : "L_") + getReferenceName() + "^" + getSsaIndex();
	}
}
