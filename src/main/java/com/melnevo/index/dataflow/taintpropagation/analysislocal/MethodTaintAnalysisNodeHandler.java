/*
 * Applies the per-method taint graph analysis to one control flow node by copying the incoming
 * state, adding influence edges and returning the new state. processNode first lets
 * TaintSourceRecognizer and TaintSinkRecognizer claim the node. It falls back to the handlers for
 * method calls, DATA, CLEAR and other statements only when neither reports a relation. Each
 * handler writes into the cloned out state, binding variable names to fresh SSA versions from the
 * shared SSA creator and recording which references influence each version. A call argument is
 * split into an input reference fed by its current influences and a new version fed only by a
 * return value reference of the call.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * One instance is bound to a single token element and control flow graph, which are fixed at
 * construction and used for locations, method identifiers and call site names.
 */
public class MethodTaintAnalysisNodeHandler {

	/**
	 * Analysis flags read in processNode; the two checked here are IGNORE_LOOP_RETURN_EDGES and
	 * IGNORE_CALLS_TO_SAP_LIBRARY.
	 */
	private EnumSet<ETaintAnalysisOptions> options;
	/**
	 * Returned as is, not cloned, for nodes that continue with a loop return edge when loop return
	 * edges are ignored, so all such nodes yield this same object.
	 */
	private final MethodTaintGraphGenerationAnalysisState infeasibleState;
	private ITokenElement element;
	/**
	 * Supplies the SSA number for every new reference version created by the handlers; each fresh
	 * binding asks it for the next number.
	 */
	private MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode;
	private ISolmeRioLogger logger;
	/**
	 * Graph of the analysed method; its method name becomes the call site name of recorded calls
	 * and decides whether declared variables become fields.
	 */
	private ControlFlowGraph currentCFG;

	/**
	 * Stores the given objects as they are; the options set is kept by reference, so later changes
	 * to it are seen here.
	 */
	public MethodTaintAnalysisNodeHandler(
			EnumSet<ETaintAnalysisOptions> options,
			MethodTaintGraphGenerationAnalysisState infeasibleState,
			ITokenElement element,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode,
			ISolmeRioLogger logger, ControlFlowGraph currentCFG) {
		this.options = options;
		this.infeasibleState = infeasibleState;
		this.element = element;
		this.ssaCreatorForNode = ssaCreatorForNode;
		this.logger = logger;
		this.currentCFG = currentCFG;
	}

	/**
	 * Computes the out state of one node. All updates below go to the clone made from the in
	 * state, unless the shared infeasible state is returned instead.
	 */
	MethodTaintGraphGenerationAnalysisState processNode(
			ControlFlowNode cfgNode, MethodTaintGraphGenerationAnalysisState inState)
			throws SolmeRioException {
		MethodTaintGraphGenerationAnalysisState outState = MethodTaintGraphGenerationAnalysisState
				.cloneFrom(inState, cfgNode);

		// Such nodes carry no statement to analyse, so the clone passes through unchanged; this
		// also guarantees a first token for the type checks further down.
		if (cfgNode.isAssumeNode() || cfgNode.isSynthetic() || cfgNode.getTokens().isEmpty()) {
			return outState;
		}

		if (options.contains(ETaintAnalysisOptions.IGNORE_LOOP_RETURN_EDGES) &&
				cfgNode.continuesWithLoopReturnEdge()) {
			// If the node continues with a loop return edge, this is a join point and
			// we set the state to infeasible. This keeps the state stable at join points
			return infeasibleState;
		}
		// Extract node infos
		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelationsInNode;

		// Each source relation makes the influenced reference depend on that single source.
		sourceRelationsInNode = TaintSourceRecognizer
				.getSourceRelations(cfgNode, outState, ssaCreatorForNode, getElement());
		// Transfer sources
		sourceRelationsInNode.forEach((source, influencedRef) -> outState
				.putInfluenceOn(influencedRef, CollectionUtils.asHashSet(source)));

		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelationsInNode =
				TaintSinkRecognizer.getSinkRelations(cfgNode, outState, getElement(), logger);
		// A sink is made to depend on everything that recursively influences the reference
		// reaching it, not just on that reference.
		sinkRelationsInNode.forEach((influenceRef, sink) -> outState
				.putInfluenceOn(sink, outState.getInfluencesRecursiveOn(influenceRef)));

		Optional<AbapMethodCallRecognizer.MethodCallInfo> methodInvocationDetails =
				AbapMethodCallRecognizer.parse(cfgNode.getTokens());

		// The statement handlers run only when the node has neither a source nor a sink relation;
		// a node recognised as either keeps just those edges, even if it is also a method call.
		if (sourceRelationsInNode.isEmpty() && sinkRelationsInNode.isEmpty()) {
			// Process method calls
			if (methodInvocationDetails.isPresent()) {
				// With the option set, a static call whose container isCallToSapLibrary classifies
				// as library is not modelled; only its assignee gets a fresh version with no
				// influences.
				if (options.contains(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY) &&
						isCallToSapLibrary(methodInvocationDetails.get())) {
					clearTaintOnAssignee(methodInvocationDetails.get(), outState);
				} else {
					processMethodCall(methodInvocationDetails.get(), outState, cfgNode);
				}
				// Process variable initializations
			} else if (cfgNode.getTokens().get(0).getType() == ETokenType.DATA) {
				processVariableInitialization(cfgNode, outState);
			} else if (cfgNode.getTokens().get(0).getType() == ETokenType.CLEAR) {
				processVariableCleaning(cfgNode, outState);
			} else {
				// Process remaining node
				processOtherStatement(cfgNode, outState);
			}
		}
		return outState;
	}

	/**
	 * Gives the variable named by the token after CLEAR a fresh version with an empty influence
	 * set, cutting it off from earlier influences. Only the second token is read.
	 */
	private void processVariableCleaning(ControlFlowNode cfgNode,
										 MethodTaintGraphGenerationAnalysisState outState) {
		List<IToken> tokens = cfgNode.getTokens();
		CCSMAssert.isTrue(tokens.get(0).getType() == ETokenType.CLEAR,
				"Only call this function with statements starting with 'CLEAR'.");
		if (tokens.size() < 2) {
			return;
		}
		String variableName = tokens.get(1).getText();

		// An existing binding is first re-versioned and emptied. The name is then bound again
		// below, and because it is now present, clearTaintOnReference clones the new LOCAL
		// reference once more. The final binding is therefore a LOCAL variable reference with no
		// influences, even if the name was bound to a field before.
		if (outState.containsReferenceFor(variableName)) {
			clearTaintOnReference(outState, variableName, outState.getReferenceFor(variableName));
		}

		// Build reference for variable initialization
		String methodIdentifier =
				MethodTaintGraphIndex.buildMethodIdentifier(getElement().getUniformPath(),
						currentCFG.getMethodName());
		clearTaintOnReference(outState, variableName, new VariableTaintGraphReference(variableName,
				ssaCreatorForNode.getNextSSA(), EReferenceType.LOCAL, null, methodIdentifier));
	}

	public ITokenElement getElement() {
		return element;
	}

	/**
	 * Heuristically decides whether a static call targets an SAP library type.
	 */
	private static boolean isCallToSapLibrary(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo) {
		String containerTypeName = null;
		// Only static calls supply a container name here, so instance calls always yield false.
		if (methodCallInfo.isStaticCall()) {
			containerTypeName = methodCallInfo.getMethodContainerName();
		}

		// Method calls without a container (e.g. function modules) cannot be library calls
		if (containerTypeName == null || containerTypeName.isEmpty()) {
			return false;
		}

		// All callable types that start with a letter before 'Y' are treated as library types
		char firstLetter = containerTypeName.toUpperCase().charAt(0);
		return 'A' <= firstLetter && firstLetter <= 'X';
	}

	/**
	 * Remove the taint on the assignee
	 */
	private void clearTaintOnAssignee(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo,
									  MethodTaintGraphGenerationAnalysisState outState) {
		String assignee = methodCallInfo.getAssignee();
		if (assignee == null || assignee.isEmpty()) {
			return;
		}

		// getReference resolves the assignee name against the out state, also given the SSA
		// creator; the resulting reference is then rebound with an empty influence set.
		TaintGraphReferenceBase assigneeReference = MethodTaintGraphGenerationAnalysis
				.getReference(assignee, outState, ssaCreatorForNode);
		clearTaintOnReference(outState, assignee, assigneeReference);
	}

	/**
	 * Binds the name to the given reference, or to a new SSA copy with a null location when the
	 * name is already bound, and records an empty influence set on that version. The copy keeps
	 * the cleared version distinct from the one bound before.
	 */
	private void clearTaintOnReference(MethodTaintGraphGenerationAnalysisState outState,
									   String variableName,
									   TaintGraphReferenceBase variableReference) {
		boolean needToClone = outState.containsReferenceFor(variableName);
		if (needToClone) {
			variableReference = variableReference
					.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), null);
		}
		outState.putReferenceFor(variableName, variableReference);
		outState.putInfluenceOn(variableReference, new HashSet<>());
	}

	/**
	 * Handles DATA statements. Every written variable gets a brand-new reference whose influences
	 * are the recursive influences of all variables the node reads.
	 */
	private void processVariableInitialization(ControlFlowNode cfgNode,
											   MethodTaintGraphGenerationAnalysisState outState)
			throws SolmeRioException {
		VariableReadWriteInfo rwInfo = cfgNode.getReadWriteInfo();

		// Collect all read references, aggregating influencing references
		Set<TaintGraphReferenceBase> readReferences = outState.getInfluencesRecursiveOn(
				MethodTaintGraphGenerationAnalysis.getReferences(rwInfo.getReads(), outState, ssaCreatorForNode));

		// Create new SSAs for all variables written in CFG node
		for (VariableWrite declaredVariable : rwInfo.getAllWrites()) {
			String declaredVariableName = declaredVariable.getChangedVariable();
			// A repeated declaration is only logged; the new reference still replaces the old
			// binding.
			if (outState.containsReferenceFor(declaredVariableName)) {
				logger.warn("duplicate variable declaration? " + declaredVariableName + " in " +
						currentCFG.getMethodName());
			}

			// Build reference for variable initialization
			TaintGraphReferenceBase variableReference;
			// Inside START-OF-SELECTION, declared variables become field references of the element
			// located at the statement tokens; in any other method they are LOCAL variable
			// references with a null fourth argument.
			if (currentCFG.getMethodName().endsWith("START-OF-SELECTION")) {
				// variables in start-of-selection are global
				TextRegionLocation location = TaintSinkRecognizer.createLocationForTokens(cfgNode
						.getTokens(), getElement());
				variableReference =
						new TaintGraphField(getElement().getUniformPath(), declaredVariableName,
								location, ssaCreatorForNode.getNextSSA(),
								outState.getMethodIdentifier());
			} else {
				variableReference =
						new VariableTaintGraphReference(declaredVariableName, ssaCreatorForNode
								.getNextSSA(),
								EReferenceType.LOCAL,
								null, outState.getMethodIdentifier());
			}
			// Update declared variables
			outState.putReferenceFor(declaredVariableName, variableReference);
			// Add influence relation
			outState.putInfluenceOn(variableReference, readReferences);
		}
	}

	/**
	 * Handles any other statement. Every variable the node writes gets a new SSA version located
	 * at the statement and influenced by the recursive influences of everything the node reads.
	 * For example, a node that writes a and reads b and c rebinds a to a new version whose
	 * influences are those gathered from b and c.
	 */
	private void processOtherStatement(ControlFlowNode cfgNode,
									   MethodTaintGraphGenerationAnalysisState outState)
			throws SolmeRioException {
		VariableReadWriteInfo rwInfo = cfgNode.getReadWriteInfo();
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element);

		// Written variables with a null name are dropped before their references are looked up.
		Set<TaintGraphReferenceBase> writtenReferences = MethodTaintGraphGenerationAnalysis
				.getReferences(
						rwInfo.getAllWrites().stream()
								.map(assignment -> assignment.getChangedVariable())
								.filter(variable -> variable !=
										null)
								.collect(Collectors.toSet()), outState, ssaCreatorForNode);

		// Read influences are gathered before the loop rebinds any name, so a statement that reads
		// and writes the same variable takes its previous version as influence.
		Set<TaintGraphReferenceBase> readReferences = outState.getInfluencesRecursiveOn(
				MethodTaintGraphGenerationAnalysis
						.getReferences(rwInfo.getReads(), outState, ssaCreatorForNode));

		for (TaintGraphReferenceBase reference : writtenReferences) {
			TaintGraphReferenceBase newSSA =
					reference.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);
			if (reference.getType() == EReferenceType.FIELD) {
				// For fields we need to remove the SSA from the field name to being able to get it by name
				outState.putReferenceFor(((TaintGraphField) reference)
						.getSimpleFieldName(), newSSA);
			} else {
				outState.putReferenceFor(reference.getReferenceName(), newSSA);
			}
			outState.putInfluenceOn(newSSA, readReferences);
		}
	}

	/**
	 * Records a MethodCallReference for the call and rewires the state around it. Actual
	 * arguments, the receiving parameter, the assignee and, where allowed, fields each get new
	 * versions that depend on return value references of this call.
	 */
	private void processMethodCall(AbapMethodCallRecognizer.MethodCallInfo methodInvocationDetails,
								   MethodTaintGraphGenerationAnalysisState outState, ControlFlowNode cfgNode)
			throws SolmeRioException {
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element);

		// Snapshot of the state before the call. Actuals are resolved and their influences read
		// from this snapshot, while new versions go into outState, so rebinding one argument does
		// not change how a later argument naming the same variable is resolved.
		MethodTaintGraphGenerationAnalysisState outStateBeforeCall =
				MethodTaintGraphGenerationAnalysisState.cloneFrom(outState);

		MethodCallReference callReference = new MethodCallReference();
		callReference.setCfgNodeId(outState.getCFGNodeId());
		callReference.setCallsiteMethodName(currentCFG.getMethodName());
		callReference.setMethodName(methodInvocationDetails.getMethodName());
		// Field like references (fields or field return values) used as parameters or assignee are collected here,
		// so they can be excluded from the implicit field handling after the parameters are processed
		Set<TaintGraphReferenceBase> fieldsUsedAsParameters = new HashSet<>();

		// Set Method
		callReference.setMethodContainerName(methodInvocationDetails.getMethodContainerName());
		callReference.setStaticCall(methodInvocationDetails.isStaticCall());
		// Only instance calls with a known container resolve the container as a reference to the
		// receiving object; static calls keep just the container name.
		if (!methodInvocationDetails.isStaticCall() &&
				methodInvocationDetails.getMethodContainerName() != null) {
			callReference.setMethodContainerObjectReference(MethodTaintGraphGenerationAnalysis
					.getReference(methodInvocationDetails.getMethodContainerName(),
							outStateBeforeCall, ssaCreatorForNode));
		}

		// Changing, named and importing actuals all go into the one named parameter map keyed by
		// formal name. They differ only in the return parameter type given to their after
		// reference.
		for (Map.Entry<String, String> parameter :
				methodInvocationDetails.getChangingParameters().entrySet()) {
			if (mapsToFieldLikeReferenceInState(parameter.getValue(), outStateBeforeCall)) {
				fieldsUsedAsParameters.add(outStateBeforeCall.getReferenceFor(parameter.getValue()));
			}
			callReference.getNamedParameters().put(parameter.getKey(), createBeforeAfterParameterPair(outState, outStateBeforeCall, callReference, parameter.getKey(), parameter.getValue(), MethodCallInputValueReference.EInputParameterType.NAMED, MethodCallReturnValueReference.EReturnParameterType.CHANGING, location));
		}

		for (Map.Entry<String, String> parameter :
				methodInvocationDetails.getNamedParameters().entrySet()) {
			if (mapsToFieldLikeReferenceInState(parameter.getValue(), outStateBeforeCall)) {
				fieldsUsedAsParameters.add(outStateBeforeCall.getReferenceFor(parameter.getValue()));
			}
			callReference.getNamedParameters().put(parameter.getKey(), createBeforeAfterParameterPair(outState, outStateBeforeCall, callReference, parameter.getKey(), parameter.getValue(), MethodCallInputValueReference.EInputParameterType.NAMED, MethodCallReturnValueReference.EReturnParameterType.NAMED, location));
		}

		for (Map.Entry<String, String> parameter :
				methodInvocationDetails.getImportingParameters().entrySet()) {
			if (mapsToFieldLikeReferenceInState(parameter.getValue(), outStateBeforeCall)) {
				fieldsUsedAsParameters.add(outStateBeforeCall.getReferenceFor(parameter.getValue()));
			}
			callReference.getNamedParameters().put(parameter.getKey(), createBeforeAfterParameterPair(outState, outStateBeforeCall, callReference, parameter.getKey(), parameter.getValue(), MethodCallInputValueReference.EInputParameterType.NAMED, MethodCallReturnValueReference.EReturnParameterType.IMPORTING, location));
		}

		// Unnamed actuals use their position as formal name; for example, the second one is stored
		// under "1".
		for (int index = 0; index < methodInvocationDetails.getUnnamedParameters().size();
			 index++) {
			String actualName = methodInvocationDetails.getUnnamedParameters().get(index);
			if (mapsToFieldLikeReferenceInState(actualName, outStateBeforeCall)) {
				fieldsUsedAsParameters.add(outStateBeforeCall.getReferenceFor(actualName));
			}
			Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterPair =
					createBeforeAfterParameterPair(outState, outStateBeforeCall, callReference,
							String.valueOf(index),
							actualName,
							MethodCallInputValueReference.EInputParameterType.UNNAMED,
							MethodCallReturnValueReference.EReturnParameterType.UNNAMED, location);
			callReference.getUnnamedParameters().add(beforeAfterPair.getFirst(),
					beforeAfterPair.getSecond());

		}

		// The receiving parameter is a pair of formal and actual name. Its actual is not tested
		// for being a constant and gets no input reference, only a new version fed by a RECEIVING
		// return value.
		if (methodInvocationDetails.getNamedReturnParameter() != null) {
			String actualName = methodInvocationDetails.getNamedReturnParameter().getSecond();
			String formalName = methodInvocationDetails.getNamedReturnParameter().getFirst();
			if (mapsToFieldLikeReferenceInState(actualName, outStateBeforeCall)) {
				fieldsUsedAsParameters.add(outStateBeforeCall.getReferenceFor(actualName));
			}
			TaintGraphReferenceBase actual =
					MethodTaintGraphGenerationAnalysis.getReference(actualName, outStateBeforeCall,
							ssaCreatorForNode);
			MethodCallReturnValueReference returnValueReference =
					new MethodCallReturnValueReference(callReference,
							MethodCallReturnValueReference.EReturnParameterType.RECEIVING,
							formalName,
							location, outState.getMethodIdentifier());
			callReference.setNamedReturnParameter(new Pair<>(formalName, returnValueReference));
			TaintGraphReferenceBase newSSA =
					actual.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);
			outState.putReferenceFor(actualName, newSSA);
			HashSet<TaintGraphReferenceBase> newSSAInfluenceSet = new HashSet<>(1);
			newSSAInfluenceSet.add(returnValueReference);
			outState.putInfluenceOn(newSSA, newSSAInfluenceSet);
		}

		// The assignee is handled like the receiving parameter, but with an empty formal name and
		// the ASSIGNEE type, and it is stored as the unnamed assignee.
		if (methodInvocationDetails.getAssignee() != null) {
			String actualName = methodInvocationDetails.getAssignee();
			if (mapsToFieldLikeReferenceInState(actualName, outStateBeforeCall)) {
				fieldsUsedAsParameters.add(outStateBeforeCall.getReferenceFor(actualName));
			}
			TaintGraphReferenceBase actual =
					MethodTaintGraphGenerationAnalysis.getReference(actualName, outStateBeforeCall,
							ssaCreatorForNode);
			MethodCallReturnValueReference returnValueReference =
					new MethodCallReturnValueReference(callReference,
							MethodCallReturnValueReference.EReturnParameterType.ASSIGNEE, "",
							location, outState.getMethodIdentifier());
			callReference.setUnnamedAssignee(returnValueReference);
			TaintGraphReferenceBase newSSA =
					actual.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);
			outState.putReferenceFor(actualName, newSSA);
			HashSet<TaintGraphReferenceBase> newSSAInfluenceSet = new HashSet<>(1);
			newSSAInfluenceSet.add(returnValueReference);
			outState.putInfluenceOn(newSSA, newSSAInfluenceSet);
		}

		// Fields not passed explicitly are modelled as implicit parameters of the call, so each
		// can flow into the callee and come back as a new version.
		if (mayFieldsBeChangedInCall(methodInvocationDetails)) {
			Set<TaintGraphField> fieldsBeforeCall = outStateBeforeCall.getFieldReferences();
			// Remove the fields used as parameters (are handled explicitly)
			fieldsBeforeCall.removeAll(fieldsUsedAsParameters);
			Set<TaintGraphField> fieldsAfterCall = outState.getFieldReferences();

			// If a field exists before and after the call it may be unchanged
			Set<TaintGraphField> unchangedFields =
					CollectionUtils.intersectionSet(fieldsBeforeCall, fieldsAfterCall);
			for (TaintGraphField field : unchangedFields) {
				String actualFieldName = field.getSimpleFieldName();
				// Each remaining field gets an input and a FIELD return value under its full
				// reference name. The state is rebound under its simple name, the key used for
				// fields in the state.
				Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterPair =
						createBeforeAfterParameterPair(outState, outStateBeforeCall, callReference,
								field.getReferenceName(),
								actualFieldName,
								MethodCallInputValueReference.EInputParameterType.FIELD,
								MethodCallReturnValueReference.EReturnParameterType.FIELD,
								location);
				callReference.getFieldReferences()
						.put(field.getReferenceName(), beforeAfterPair);
			}

		}
	}

	/**
	 * Result is false for function calls and for every call inside an element whose uniform path
	 * contains FUGR, whatever the call type.
	 */
	private boolean mayFieldsBeChangedInCall(AbapMethodCallRecognizer.MethodCallInfo callDetails) {
		// We assume function calls don't change fields (no global data in functions). Method calls and form routines
		// may change fields
		return !callDetails.isFunctionCall() && !element.getUniformPath().contains("FUGR");
	}

	/**
	 * Tells whether the name is bound to a field or to a method call return value of FIELD type;
	 * such references are left out of the implicit field handling in processMethodCall.
	 */
	private static boolean mapsToFieldLikeReferenceInState(String variableName,
														   MethodTaintGraphGenerationAnalysisState state) {
		if (state.containsReferenceFor(variableName)) {
			TaintGraphReferenceBase actualParameter = state.getReferenceFor(variableName);
			// The && binds tighter than ||, so the cast runs only after the type has been checked
			// to be METHOD_CALL_RETURN.
			if (actualParameter.getType() == EReferenceType.FIELD || actualParameter.getType() == EReferenceType.METHOD_CALL_RETURN && ((MethodCallReturnValueReference) actualParameter).getReturnValueType() == MethodCallReturnValueReference.EReturnParameterType.FIELD ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the input and return value references of one parameter. For a variable actual, the
	 * input depends on the actual's recursive influences before the call, and the variable is
	 * rebound to a new version that depends only on the return value. Anything passing through the
	 * call must therefore come back via that return value. The pair is returned and recorded even
	 * for constants.
	 */
	private Pair<MethodCallInputValueReference, MethodCallReturnValueReference> createBeforeAfterParameterPair(MethodTaintGraphGenerationAnalysisState outState, MethodTaintGraphGenerationAnalysisState outStateBeforeCall, MethodCallReference callReference,
																											   String formalParameterName,
																											   String actualParameterName,
																											   MethodCallInputValueReference.EInputParameterType inputParameterType,
																											   MethodCallReturnValueReference.EReturnParameterType returnParameterType,
																											   TextRegionLocation location) {
		MethodCallInputValueReference actualInput = new MethodCallInputValueReference(callReference, inputParameterType, formalParameterName, location,
				outState.getMethodIdentifier());
		MethodCallReturnValueReference returnValueReference = new MethodCallReturnValueReference(callReference, returnParameterType, formalParameterName, location, outState.getMethodIdentifier());
		Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterPair = new Pair<>(actualInput, returnValueReference);
		// Literals such as 'abc' or 42 have no variable to read from or rebind, so the state is
		// left unchanged for them.
		if (isConstantValue(actualParameterName)) {
			// Do not create call relations for constant/literal values
		} else {
			// Get initial reference and create SSA for the call reference
			TaintGraphReferenceBase actual = MethodTaintGraphGenerationAnalysis.getReference(actualParameterName, outStateBeforeCall, ssaCreatorForNode);
			TaintGraphReferenceBase newActualSSA = actual.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);
			outState.putInfluenceOn(actualInput, outStateBeforeCall.getInfluencesRecursiveOn(actual));
			outState.putReferenceFor(actualParameterName, newActualSSA);
			// Add relation from CallToReturn reference of the parameter to the new versioned reference
			HashSet<TaintGraphReferenceBase> newSSAInfluenceSet = new HashSet<>(1);
			newSSAInfluenceSet.add(returnValueReference);
			outState.putInfluenceOn(newActualSSA, newSSAInfluenceSet);
		}
		return beforeAfterPair;
	}

	/**
	 * True for text with a single quote at both ends or for anything StringUtils.isInteger
	 * accepts; any other text, such as a variable or field name, is treated as a variable.
	 */
	private static boolean isConstantValue(String potentialConstant) {
		return (potentialConstant.startsWith("'") && potentialConstant.endsWith("'")) || StringUtils.isInteger(potentialConstant);
	}
}
