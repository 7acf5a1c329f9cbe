package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reference for a value as seen by a call before it runs (the caller-side input); its return-side
 * counterpart is a MethodCallReturnValueReference paired with it in the owning
 * MethodCallReference.
 */
public class MethodCallInputValueReference extends MethodCallValueReferenceBase {

	private static final long serialVersionUID = 1L;

	/** prefix for the reference names of this class */
	private static final String MCI_REFERENCE_NAME_PREFIX = "MCI_";

	/**
	 * defines the 3 different types of inputs not represented by classic method parameters. These are input values passed to methods via implicit means,
	 * e.g. hidden parameters
	 */
	public enum EInputParameterType {
		/** unnamed (positional) parameters, e.g. DynPro Parameters, */
		UNNAMED, /** named parameters, e.g. hidden parameters in ABAP */
		NAMED, /** fields of the class or class external fields (in ABAP) */
		FIELD
	}

	/** the type of the input parameter */
	private final EInputParameterType inputValueType;

	/** This value indicates that the type (or name) of the callee can not be determined. */
	private boolean isCalleeUnknown;

	/**
	 * This reference represents a value that might be modified by the method call (on a field or a function call paramter).<br>
	 * parameterId is the index for unnamed parameters and the field name for fields
	 */
	public MethodCallInputValueReference(MethodCallReference methodCall, EInputParameterType inputValueType, String parameterId, ElementLocation location,
			String referenceContainerMethodId) {
		// The name is built from the call's method name and CFG node id, so the method name and
		// node id must be set on methodCall before this constructor runs, and later changes to
		// them do not rename the reference.
		super(buildReferenceName(MCI_REFERENCE_NAME_PREFIX, methodCall, inputValueType.toString(), parameterId), EReferenceType.METHOD_CALL_INPUT, location,
				methodCall, parameterId, referenceContainerMethodId);

		this.inputValueType = inputValueType;
		// For UNNAMED inputs the parameter id is used as a list index elsewhere, so it must be an
		// integer string, e.g. "2".
		if (inputValueType == EInputParameterType.UNNAMED) {
			CCSMAssert.isTrue(StringUtils.isInteger(parameterId), "expected integer as index for unnamed parameter");
		}
	}

	@Override
	public String toString() {

		return super.getReferenceName();
	}

	/**
	 * Input references stand for one fixed point in time at the call, so they are never
	 * re-versioned under SSA.
	 */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
        throw new UnsupportedOperationException("Should not overwrite methodCallInputValues (No SSA needed).");
	}

	/** return the member methodCallReference */
	public MethodCallReference getMethodCallReference() {
		return methodCall;
	}

	@Override
	public String toFindingDescription() {
		String description = "";
		// Each text reads the parameter id according to the type: a field or parameter name for
		// FIELD and NAMED, a numeric index for UNNAMED.
		switch (getInputValueType()) {
		case FIELD:
			description = "Possibly tainted field '" + getParameterId() + "' can be modified in method call";
			break;

		case NAMED:
			description = "Possibly tainted parameter '" + getParameterId() + "' can be modified in method call";
			break;

		case UNNAMED:
			description = "Possibly tainted parameter at index " + getParameterId() + " can be modified in method call";
			break;
		default:
			CCSMAssert.fail("EInputParameterType " + getInputValueType() + " not handled in switch");
		}
		// Only appended when setCalleeUnknown(true) was called; the default is false.
		if (isCalleeUnknown) {
			description += ". Callee could not be resolved.";
		}

		return description;
	}

	/** get the internal EInputParameterType of the input parameter */
	public EInputParameterType getInputValueType() {
		return inputValueType;
	}

	/** Set the flag for an unknown callee */
	public void setCalleeUnknown(boolean isUnknown) {
		this.isCalleeUnknown = isUnknown;
	}
}
