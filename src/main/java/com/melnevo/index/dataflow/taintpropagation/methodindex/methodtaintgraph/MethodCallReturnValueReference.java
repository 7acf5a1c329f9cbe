package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reference for a value as it exists after a call returns, whether a return value, an out
 * parameter or a field modified by the call.
 */
public class MethodCallReturnValueReference extends MethodCallValueReferenceBase {

	private static final long serialVersionUID = 1L;

	/** prefix for the reference names of this class */
	private static final String MCR_REFERENCE_NAME_PREFIX = "MCR_";

	/**
	 * Define in which situations this instance of a {@link MethodCallReturnValueReference} is used. This also defines the type of the {@code parameterId}
	 *
	 */
	public enum EReturnParameterType {
		/** the return value assignee, i.e. the variable that gets assigned the return of a function call */
		ASSIGNEE, /** receiving parameters */
		RECEIVING, /** modifiable input values */
		IMPORTING, /** changed values */
		CHANGING, /** named parameters */
		NAMED, /** unnamed (positional) parameters */
		UNNAMED, /** fields of the class or class external fields (in ABAP) */
		FIELD
	}

	/** the type of the ReturnValue this reference represents */
	private final EReturnParameterType returnValueType;

	public MethodCallReturnValueReference(MethodCallReference methodCall, EReturnParameterType returnValueType, String parameterId, ElementLocation location,
			String referenceContainerMethodId) {
		super(buildReferenceName(MCR_REFERENCE_NAME_PREFIX, methodCall, returnValueType.toString(), parameterId), EReferenceType.METHOD_CALL_RETURN, location,
				methodCall, parameterId, referenceContainerMethodId);

		this.returnValueType = returnValueType;
		// An assignee has no parameter to identify, so its id must be the empty string, giving
		// names ending in "_ASSIGNEE_".
		if (returnValueType == EReturnParameterType.ASSIGNEE) {
			CCSMAssert.isTrue(parameterId.equals(""), "Wrong parameter id");
		}
	}

	@Override
	public String toString() {
		return super.getReferenceName();
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
        throw new UnsupportedOperationException("Should not overwrite methodCallReturnValues (No SSA needed).");
	}

	/** return the member methodCallReference */
	public MethodCallReference getMethodCallReference() {
		return methodCall;
	}

	/**
	 * get the corresponding callerReference before the call if available; for ASSIGNEE and RECEIVING no callerInput exists; for CHANGING, IMPORTING and
	 * NAMED the first of the named parameter pair is returned; for FIELD the first of the field pair; for UNNAMED the first of the unnamed parameter pair
	 */
	public Optional<MethodCallInputValueReference> getCallerInputReferenceBeforeCall() {
		// Every case returns; the statements after the switch are reached only if a new enum value
		// is added without a matching case.
		switch (returnValueType) {
		case ASSIGNEE:
		case RECEIVING:
			return Optional.empty();
		case CHANGING:
		case IMPORTING:
		case NAMED:
			return getCallerInputForNamedParameter();
		case FIELD:
			return getCallerInputForField();
		case UNNAMED:
			return getCallerInputForUnnamedParameter();
		default:
			CCSMAssert.fail("There is some new enum value we have not covered: " + returnValueType);
			break;
		}
		CCSMAssert.fail("One of the switch cases does not end in a return statement!");
		return Optional.empty();
	}

	/**
	 * Asserts that this reference is the second element of the pair stored at its own index, so
	 * the structure of the call is consistent. An index outside the list is not checked here.
	 */
	private Optional<MethodCallInputValueReference> getCallerInputForUnnamedParameter() throws AssertionError {
		CCSMAssert.isTrue(StringUtils.isInteger(getParameterId()), "found non-numeric index in UNNAMED parameter in CallReference");
		int index = Integer.parseInt(getParameterId());
		CCSMAssert.isTrue(methodCall.getUnnamedParameters().getSecond(index).equals(this), "found violation of CallReference structure (UNNAMED " + getReferenceName() + ")");
		return Optional.of(methodCall.getUnnamedParameters().getFirst(index));
	}

	private Optional<MethodCallInputValueReference> getCallerInputForField() throws AssertionError {
		// The parameter id is used as the field name key, so a field reference must be registered
		// in the call under that exact name.
		Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterCallPair = methodCall.getFieldReferences().get(getParameterId());
		CCSMAssert.isNotNull(beforeAfterCallPair);
		CCSMAssert.isTrue(beforeAfterCallPair.getSecond().equals(this), "found violation of CallReference structure (FIELD " + getReferenceName() + ")");
		return Optional.of(beforeAfterCallPair.getFirst());
	}

	private Optional<MethodCallInputValueReference> getCallerInputForNamedParameter() throws AssertionError {
		// CHANGING, IMPORTING and NAMED all use the parameter id as the key into the named
		// parameter map.
		Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterCallPair = methodCall.getNamedParameters().get(getParameterId());
		CCSMAssert.isNotNull(beforeAfterCallPair);
		CCSMAssert.isTrue(beforeAfterCallPair.getSecond().equals(this), "found violation of CallReference structure (NAMED " + getReferenceName() + ")");
		return Optional.of(beforeAfterCallPair.getFirst());
	}

	/**
	 * return everything that could be influenced by the implementing method, if the instance that implements this method could not be matched to a specific
	 * method (fallback info) The values returned by this function depends on the type of the return value, but it always contains all information that could
	 * have been modified by the call.
	 */
	public Collection<? extends TaintGraphReferenceBase> getInfluencingParametersIfNoImplementingMethodKnown() {
		// A field has an exact pre-call counterpart, which is found by identity of the pair's
		// second element rather than by the parameter id key.
		if (returnValueType == EReturnParameterType.FIELD) {
			Optional<Map.Entry<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>>> beforeAfterPair = this.methodCall.getFieldReferences()
					.entrySet().stream().filter(entry -> entry.getValue().getSecond().equals(this)).findAny();
			CCSMAssert.isTrue(beforeAfterPair.isPresent(), "found violation in CallReference structure (FIELD " + getReferenceName() + ")");
			return Collections.singleton(beforeAfterPair.get().getValue().getFirst());
		} else {
			// no matching input reference, so we just return everything
			return this.methodCall.getAllInfluencingParameters();
		}
	}

	public EReturnParameterType getReturnValueType() {
		return returnValueType;
	}

	@Override
	public String toFindingDescription() {
		if (returnValueType == EReturnParameterType.ASSIGNEE) {
			return "Possibly tainted return value in assignee '" + getReferenceName() + "'";
		} else {
			return "Possibly tainted return value in parameter '" + getReferenceName() + "'";
		}
	}
}
