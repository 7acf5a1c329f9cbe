package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Holds information about a method call to a specific method. It also represents the required binding information, e.g. the assignee for the result, for
 * the caller object if the method is called for a specific object, a list of unnamed in and out parameters and a map of named in and out parameters.
 */
public class MethodCallReference implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Short name of the called method */
	private String methodName;

    /** Name of the class, within which the method is defined. */
	private String methodContainerName;

	/** Whether the call is a static call */
	private boolean isStaticCall;

    /** The name of the method that makes the call. (the parent method)*/
	private String callsiteMethodName;

	/** Mapping that stores each unnamed parameter with its input and return reference */
	private final PairList<MethodCallInputValueReference, MethodCallReturnValueReference> unnamedParameters = new PairList<>();

	/** Mapping that stores each named parameter with its input and return reference */
	private final Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> namedParameters = new HashMap<>();

	/** The value the method return is stored in. */
	private TaintGraphReferenceBase unnamedAssignee;

	/** Mapping of the names, under which the return value is accessible in the callee, to the variables used in the caller */
	private Pair<String, TaintGraphReferenceBase> namedReturnParameter;

	/** Mapping of each field name to the references used before and after the call. */
	private final Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> fieldReferences = new HashMap<>();

	/** the id of the CFG node of the method call */
	private int cfgNodeId;

	/** the reference of the methodCall container object */
	private TaintGraphReferenceBase methodContainerObjectReference;

	/** get all parameters that could influence the called method */
	public Set<TaintGraphReferenceBase> getAllInfluencingParameters() {
		// A set is used, so a reference used for several parameters is reported once.
		HashSet<TaintGraphReferenceBase> influences = new HashSet<>();
		influences.addAll(getUnnamedParameters().extractFirstList());
		// Named parameters and the container object are added, but field references are not.
		influences.addAll(getNamedParameters().values().stream().map(ImmutablePair::getFirst).collect(Collectors.toList()));

		if (getMethodContainerObjectReference() != null) {
			influences.add(getMethodContainerObjectReference());
		}
		return influences;
	}

	/**
	 * helper method, that returns the callerInputParameters (used for binding information) for the given calleeParameters of this MethodCallReference
	 */
	public List<TaintGraphReferenceBase> getCallerInputParametersFor(List<TaintGraphReferenceBase> calleeInputs) {
		List<TaintGraphReferenceBase> callerInputs = new ArrayList<>(calleeInputs.size());

		for (TaintGraphReferenceBase calleeInput : calleeInputs) {
			switch (calleeInput.getType()) {
			case SOURCE:
				callerInputs.add(calleeInput);
				// no binding information necessary
				break;
			case PARAMETER:
				// check whether parameter is named
				String calleeInputName = calleeInput.getReferenceName();
				int calleeInputIndex = ((TaintGraphParameter) calleeInput).getParameterIndex();

				// The name is looked up first, so a named binding wins over the positional index
				// when both could match.
				Pair<MethodCallInputValueReference, MethodCallReturnValueReference> callerInputRef = getNamedParameters().get(calleeInputName);
				if (callerInputRef != null) {
					callerInputs.add(callerInputRef.getFirst());
				} else {
					// is unnamed
					if (getUnnamedParameters().size() > calleeInputIndex) {
						callerInputs.add(getUnnamedParameters().getFirst(calleeInputIndex));
					}
				}
				break;
			case FIELD:
				if (getFieldReferences().get(calleeInput.getReferenceName()) != null) {
					callerInputs.add(getFieldReferences().get(calleeInput.getReferenceName()).getFirst());
				}
				break;
			default:
				CCSMAssert.fail("unhandled parameter type in MethodCallReference getCallerInputs: " + calleeInput.getClass().getSimpleName());
			}
		}

		return callerInputs;
	}


	/**
	 * Gets the method identifier of the called method
	 *
	 */
	public String getCalledMethodIdentifier() {

		if (getMethodContainerName() != null) {
			return getMethodContainerName() + "." + getMethodName();
		} else {
			return "." + getMethodName();
		}
	}

	@Override
	public boolean equals(Object obj) {

		if ((obj == null) || !(obj instanceof MethodCallReference)) {
			return false;
		} else if (this == obj) {
			return true;
		} else {
			MethodCallReference otherCall = (MethodCallReference) obj;

			// Method name and callsite method name must be non-null here, or this throws
			// NullPointerException; the container name and the references are compared
			// null-tolerantly.
			return getMethodName().equals(otherCall.getMethodName()) && getCallsiteMethodName().equals(otherCall.getCallsiteMethodName())
					&& Objects.equals(getMethodContainerName(), otherCall.getMethodContainerName())
					&& Objects.equals(getMethodContainerObjectReference(), otherCall.getMethodContainerObjectReference())
					&& getFieldReferences().equals(otherCall.getFieldReferences()) && getNamedParameters().equals(otherCall.getNamedParameters())
					&& getUnnamedParameters().equals(otherCall.getUnnamedParameters())
					&& Objects.equals(getNamedReturnParameter(), otherCall.getNamedReturnParameter())
					&& Objects.equals(getUnnamedAssignee(), otherCall.getUnnamedAssignee());

		}
	}

	@Override
	public int hashCode() {

		// Like equals, this hash leaves out the CFG node id; calls equal in every other part
		// but with different node ids are still equal.
		return Objects.hashCode(getMethodName()) + Objects.hashCode(getCallsiteMethodName()) + Objects.hashCode(getMethodContainerName())
				+ Objects.hashCode(getMethodContainerObjectReference()) + Objects.hashCode(getFieldReferences()) + Objects.hashCode(getNamedParameters())
				+ Objects.hashCode(getNamedReturnParameter()) + Objects.hashCode(getUnnamedParameters()) + Objects.hashCode(getUnnamedAssignee());
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/** Name of the class, within which the method is defined. */
	public String getMethodContainerName() {
		return methodContainerName;
	}

	/** Name of the class, within which the method is defined. */
	public void setMethodContainerName(String methodContainerName) {
		this.methodContainerName = methodContainerName;
	}

	/** flag to check whether the called method is static or whether the called object is stored in the methodContainerObjectReference */
	public boolean isStaticCall() {
		return isStaticCall;
	}

	/** flag to check whether the called method is static or whether the called object is stored in the methodContainerObjectReference */
	public void setStaticCall(boolean isStaticCall) {
		this.isStaticCall = isStaticCall;
	}

	/** The unqualified name of the method that makes the call. (the parent method) */
	public String getCallsiteMethodName() {
		return callsiteMethodName;
	}

	/** The unqualified name of the method that makes the call. (the parent method) */
	public void setCallsiteMethodName(String callsiteMethodName) {
		this.callsiteMethodName = callsiteMethodName;
	}

	/** return the list of unnamed parameters; first element represents the before call reference, second one the after call reference */
	public PairList<MethodCallInputValueReference, MethodCallReturnValueReference> getUnnamedParameters() {
		return unnamedParameters;
	}

	/**
	 * return the mapping of named parameters to their reference; the key represents the name of the parameter, the first in the pair represents the before
	 * call reference, the second the after call reference
	 */
	public Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> getNamedParameters() {
		return namedParameters;
	}

	/** return the assignee reference for the unnamed return parameter (null if there is no return value) */
	public TaintGraphReferenceBase getUnnamedAssignee() {
		return unnamedAssignee;
	}

	/** set the assignee for the unnamed return parameter (null if there is no return value) */
	public void setUnnamedAssignee(TaintGraphReferenceBase unnamedAssignee) {
		this.unnamedAssignee = unnamedAssignee;
	}

	/**
	 * if there is a named return parameter, it will be returned here as a key value pair, where the key represents the name in the call context and the
	 * value represents the actually used value of the caller to store the return value
	 */
	public Pair<String, TaintGraphReferenceBase> getNamedReturnParameter() {
		return namedReturnParameter;
	}

	/**
	 * if there is a named return parameter, it can be stored here as a key value pair, where the key represents the name in the call context and the value
	 * represents the actually used value of the caller to store the return value
	 */
	public void setNamedReturnParameter(Pair<String, TaintGraphReferenceBase> namedReturnParameter) {
		this.namedReturnParameter = namedReturnParameter;
	}

	/** return the mapping of each field name to the references used before and after the call. */
	public Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> getFieldReferences() {
		return fieldReferences;
	}

	/** get the cfgNodeID of the methodcall */
	public int getCfgNodeId() {
		return cfgNodeId;
	}

	/** set the cfgNodeID of the methodcall */
	public void setCfgNodeId(int cfgNodeId) {
		this.cfgNodeId = cfgNodeId;
	}

	/** return the reference of the methodCall container object */
	public TaintGraphReferenceBase getMethodContainerObjectReference() {
		return methodContainerObjectReference;
	}

	/** set the method container reference */
	public void setMethodContainerObjectReference(TaintGraphReferenceBase methodContainerObjectReference) {
		this.methodContainerObjectReference = methodContainerObjectReference;
	}
}
