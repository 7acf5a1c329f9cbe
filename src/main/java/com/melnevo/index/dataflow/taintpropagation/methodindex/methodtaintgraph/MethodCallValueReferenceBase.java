package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * Base class for Method call return and input values.
 */
public abstract class MethodCallValueReferenceBase extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/** the corresponding MethodCallReference */
	protected final MethodCallReference methodCall;

	/** the describing identifier of this parameter combined with its context */
	private final String parameterId;

	/**
	 * Base constructor for all MCVRs.
	 */
	public MethodCallValueReferenceBase(String referenceName, EReferenceType type, ElementLocation location, MethodCallReference methodCall, String parameterId,
			String referenceContainerMethodId) {
		// SSA is fixed at "0", because these references are never cloned with a new SSA value.
		super(referenceName, "0", type, location, referenceContainerMethodId);
		this.methodCall = methodCall;
		this.parameterId = parameterId;
	}

	/** return the identifier of the parameter */
	public String getParameterId() {
		return parameterId;
	}

	/** create the reference name by combining the prefix, the called method's name, the CFG node id, the value type and the parameter id */
	protected static String buildReferenceName(String prefix, MethodCallReference methodCall, String valueType, String parameterId) {
		// Example: prefix "MCR_", method "read", node 7, type "NAMED", id "x" gives
		// "MCR_read^7_NAMED_x". The node id makes the name unique for each call site in a method.
		return prefix + methodCall.getMethodName() + "^" + methodCall.getCfgNodeId() + "_" + valueType + "_" + parameterId;
	}
}
