/*
 * Seeds the starting state of a per-method taint dataflow analysis before its worklist runs.
 * initializeAnalysis first takes field references from the results of initializer methods and
 * stores them as references named "init", located at the method head. It then registers the
 * method's parameters in a way chosen by the subtype of the CFG's first entity: method
 * implementation, form or function. Every write goes into the input state of the work item at the
 * head of the deque (via peek), so the caller must push at least one work item before calling.
 * References are keyed by the lower-cased variable name.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.DataflowAnalysisBase;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter.EParameterModifier;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.abap.AbapLanguageFeatureParser;

import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

public class MethodTaintAnalysisInitializer {

	/**
	 * SSA name given to each field reference seeded from initializer results, marking the value a
	 * field holds on entry to the method as distinct from later assignments inside it.
	 */
	public static final String INITIAL_FIELD_SSA_NAME = "init";

	/**
	 * Read only when seeding fields, where it decides whether fields unused by the method are
	 * skipped.
	 */
	private EnumSet<ETaintAnalysisOptions> options;
	private ISolmeRioLogger logger;
	/**
	 * Supplies the uniform path for method identifiers, the shallow entities for method
	 * declaration lookup and the file for building locations.
	 */
	private ITokenElement element;

	/** Constructor. */
	public MethodTaintAnalysisInitializer(ISolmeRioLogger logger, ITokenElement element,
			EnumSet<ETaintAnalysisOptions> options) {
		this.options = options;
		this.logger = logger;
		this.element = element;
	}

	/**
	 * Initialize the work item stack with the field and parameter references for
	 * the given CFG (either a function, method implementation or form).
	 */
	Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initializeAnalysis(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack,
			Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> analyisResultForInitializerMethods)
			throws SolmeRioException {
		// Fields are seeded before parameters, so parameter seeding runs on a state that already
		// holds the field references.
		initializeFileScopeVariables(cfg, initialWorkItemStack, analyisResultForInitializerMethods);

		// The first entity's subtype picks the parameter strategy; any other subtype, or an empty
		// entity list, seeds no parameters.
		if (!cfg.getEntities().isEmpty()) {
			String entitySubtype = cfg.getEntities().get(0).getSubtype();
			if (entitySubtype.equals("method implementation")) {
				initializeMethodImplementationParameters(cfg, initialWorkItemStack);
			} else if (entitySubtype.equals("form")) {
				initializeFormParameters(cfg, initialWorkItemStack);
			} else if (entitySubtype.equals("function")) {
				initializeFunctionParameters(cfg, initialWorkItemStack);
			}
		}
		return initialWorkItemStack;
	}

	private void initializeFunctionParameters(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack)
			throws SolmeRioException {
		AbapLanguageFeatureParser featureParser = new AbapLanguageFeatureParser();

		// for functions the entity is the head of the function.
		List<IToken> functionDeclarationTokens = cfg.getEntities().get(0).ownStartTokens();
		List<TypedVariable> parameters = featureParser.getTypeInfoForMethodParameters(cfg.getEntities()
				.get(0), functionDeclarationTokens);

		// One location spanning the whole declaration is shared by every parameter of the
		// function.
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(functionDeclarationTokens, element);

		// Built from uniform path and method name, the same way as for the other two entity kinds,
		// so all parameter references of one method carry the same identifier.
		String methodIdentifier = MethodTaintGraphIndex.buildMethodIdentifier(
				element.getUniformPath(),
				cfg.getMethodName());
		initializeParameters(initialWorkItemStack, parameters, location, methodIdentifier);
	}

	private void initializeFormParameters(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack)
			throws SolmeRioException {
		AbapLanguageFeatureParser featureParser = new AbapLanguageFeatureParser();

		ShallowEntity formHeadEntity = cfg.getEntities().get(0);
		List<TypedVariable> parameters = featureParser.getTypeInfoForMethodParameters(formHeadEntity,
				formHeadEntity.ownStartTokens());

		TextRegionLocation formHeadLocation = TaintAnalysisUtils.createLocationForTokens(formHeadEntity.ownStartTokens(),
				element);
		
		// Unlike initializeParameters, forms have no RETURNING case, so every form parameter takes
		// the next index. For example, USING a CHANGING b gives a index 0 with USING and b index 1
		// with CHANGING.
		int parameterIndex = 0;
		for (TypedVariable parameter : parameters) {
			List<EParameterModifier> parameterModifiers = new ArrayList<>();
			// USING wins over CHANGING; a parameter with neither gets an empty modifier list.
			if (parameter.hasModifier(ETokenType.USING)) {
				parameterModifiers.add(EParameterModifier.USING);
			} else if (parameter.hasModifier(ETokenType.CHANGING)) {
				parameterModifiers.add(EParameterModifier.CHANGING);
			}
			// The same identifier is computed on each pass, since it depends only on the element
			// and the CFG.
			String methodIdentifier = MethodTaintGraphIndex.buildMethodIdentifier(
					element.getUniformPath(),
					cfg.getMethodName());
			// "0" is the initial SSA version of the parameter inside the method body.
			initialWorkItemStack.peek().getInput().putReferenceFor(
					parameter.getVariableName().toLowerCase(),
					new TaintGraphParameter(parameter.getVariableName().toLowerCase(), parameterIndex, "0",
							parameterModifiers, formHeadLocation, methodIdentifier));
			parameterIndex++;
		}
	}

	private void initializeMethodImplementationParameters(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack)
			throws SolmeRioException {
		AbapLanguageFeatureParser featureParser = new AbapLanguageFeatureParser();

		// The declaration is searched among all shallow entities of the element, not read from the
		// implementation entity itself. A null result means no declaration was found, and then no
		// parameters are seeded.
		List<IToken> methodDeclarationTokens = featureParser.getDeclarationTokensForMethod(
				element.getShallowEntities(logger),
				cfg.getEntities().get(0));

		if (methodDeclarationTokens != null) {
			List<TypedVariable> parameters = featureParser.getTypeInfoForMethodParameters(cfg.getEntities()
					.get(0), methodDeclarationTokens);

			TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(methodDeclarationTokens, element);

			String methodIdentifier = MethodTaintGraphIndex.buildMethodIdentifier(
					element.getUniformPath(),
					cfg.getMethodName());
			initializeParameters(initialWorkItemStack, parameters, location, methodIdentifier);
		}
	}

	private static void initializeParameters(
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack,
			List<TypedVariable> parameters,
			TextRegionLocation location,
			String methodIdentifier) {

		// Indices count only non-returning parameters. For example, IMPORTING a, RETURNING r,
		// EXPORTING b gives a index 0, r a return-value reference with no index, and b index 1.
		int parameterIndex = 0;
		for (TypedVariable parameter : parameters) {
			// returning parameters are tracked as return values and take no parameter index
			if (parameter.hasModifier(ETokenType.RETURNING)) {
				VariableTaintGraphReference parameterRef = new VariableTaintGraphReference(
						parameter.getVariableName().toLowerCase(),
						"0",
						EReferenceType.RETURN_VALUE, location, methodIdentifier);

				initialWorkItemStack.peek().getInput()
						.putReferenceFor(
								parameter.getVariableName().toLowerCase(),
								parameterRef);
				continue;
			}
			TaintGraphParameter parameterRef = createParameterFromTypedVariable(location,
					parameterIndex, parameter, methodIdentifier);
			initialWorkItemStack.peek().getInput()
					.putReferenceFor(parameter.getVariableName().toLowerCase(), parameterRef);
			parameterIndex++;
		}
	}

	private static TaintGraphParameter createParameterFromTypedVariable(TextRegionLocation location, int parameterIndex,
			TypedVariable parameter, String methodIdentifier) {
		List<EParameterModifier> parameterModifiers = new ArrayList<>();
		// At most one modifier is recorded, with IMPORTING taking precedence over EXPORTING and
		// EXPORTING over CHANGING. A parameter with none of them gets an empty list.
		if (parameter.hasModifier(ETokenType.IMPORTING)) {
			parameterModifiers.add(EParameterModifier.IMPORTING);
		} else if (parameter.hasModifier(ETokenType.EXPORTING)) {
			parameterModifiers.add(EParameterModifier.EXPORTING);
		} else if (parameter.hasModifier(ETokenType.CHANGING)) {
			parameterModifiers.add(EParameterModifier.CHANGING);
		}
		TaintGraphParameter parameterRef = new TaintGraphParameter(
				parameter.getVariableName().toLowerCase(),
				parameterIndex, "0",
				parameterModifiers, location, methodIdentifier);

		return parameterRef;
	}

	private void initializeFileScopeVariables(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack,
			Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> analyisResultsOfInitializerMethods)
			throws SolmeRioException {

		// By default nothing is skipped, so every field found in the initializer results is
		// seeded.
		Predicate<String> skipGlobalVariable = (String name) -> false;

		// Without this option, a field is seeded only when its simple name appears among the
		// global variables the CFG reports as used. A field that is only assigned in initializers
		// but never read here is then left out.
		if (!options.contains(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS)) {
			Set<String> globalVariableIdsUsedInMethod = cfg.getUsedGlobalVariables();
			skipGlobalVariable = (String name) -> !globalVariableIdsUsedInMethod.contains(name);
		}

		// Collected in a set, so a field reported by several initializer results is seeded once,
		// as far as TaintGraphField equality merges them.
		Set<TaintGraphField> fieldReferences = new HashSet<>();
		for (DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result : analyisResultsOfInitializerMethods) {
			fieldReferences.addAll(getFieldReferencesFromTaintGraphAnalysisResult(result));
		}

		for (TaintGraphField field : fieldReferences) {
			String name = field.getSimpleFieldName();
			if (skipGlobalVariable.test(name)) {
				continue;
			}
			// Every seeded field gets the location of the first entity's start tokens, pointing at
			// the method head rather than the field's original location.
			TextRegionLocation newLocation = TaintSinkRecognizer.createLocationForTokens(
					cfg.getEntities().get(0).ownStartTokens(),
					element);
			// The reference stored is a copy carrying the "init" SSA name and the new location,
			// not the field object from the initializer result.
			TaintGraphField clone = (TaintGraphField) field.cloneWithNewSSA(INITIAL_FIELD_SSA_NAME, newLocation);

			// Keyed by the simple field name, the same key the skip test checks.
			initialWorkItemStack.peek().getInput()
					.putReferenceFor(name, clone);
		}

	}

	private static Set<TaintGraphField> getFieldReferencesFromTaintGraphAnalysisResult(
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {
		Set<TaintGraphField> fieldReferences = new HashSet<>();
		// Walks the fact map of every node in the result and keeps only keys of type FIELD. The
		// mapped value sets are ignored, so only which fields occur matters, not what flows into
		// them.
		for (ControlFlowNode outNode : result.getFacts().getFirstKeys()) {
			for (Map.Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> entry : result.getFacts()
					.getSecondMap(outNode).entrySet()) {
				if (entry.getKey().getType() == EReferenceType.FIELD) {
					fieldReferences.add((TaintGraphField) entry.getKey());
				}
			}
		}
		return fieldReferences;
	}
}
