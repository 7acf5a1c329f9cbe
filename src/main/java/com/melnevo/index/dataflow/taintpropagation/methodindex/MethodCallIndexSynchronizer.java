/*
 * Keeps the method call index and its inverse current after the method index changes. process
 * first maps every method name to all signatures carrying it. It then picks the methods to
 * recompute: added or changed methods plus their recorded callers and the callers of deleted
 * methods, minus the deleted ones. For each of these it loads the file's token element, finds the
 * method's shallow entity, parses each statement with the ABAP call recognizer and resolves the
 * call names through the name map. Old inverse entries are removed and deleted keys dropped before
 * the new call lists are written and mirrored into the inverse index.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.DependencyIndexBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioProcessor(description = "Processor for synchronizing the method call index.")
public class MethodCallIndexSynchronizer extends SolmeRioProcessorBase {

	/**
	 * Set by setMethodIndex together with methodDelta, which supplies the added, changed and
	 * deleted method keys read by process.
	 */
	private MethodIndex methodIndex;
	private KeyDelta methodDelta;

	@ASolmeRioFieldParameter(parameter = MethodCallIndex.METHOD_CALL_INDEX_NAME, attribute = "rw-index", description = "The method call index to write to.")
	public MethodCallIndex callIndex;
	/**
	 * Maps a method to the methods recorded as calling it. getInverseCalls reads it to find
	 * callers that need recomputing.
	 */
	@ASolmeRioFieldParameter(parameter = MethodCallIndex.INVERSE_METHOD_CALL_INDEX_NAME, attribute = "rw-index", description = "The inverse method call index to write the to")
	public MethodCallIndex inverseCallIndex;
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index")
	public TokenElementIndex contentIndex;

	@ASolmeRioParameter(name = "methods", minOccurrences = 1, maxOccurrences = 1, description = "The method index")
	public void setMethodIndex(@ASolmeRioAttribute(name = "r-index", description = "The index") MethodIndex methodIndex,
							   @ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta methodDelta) {
		this.methodIndex = methodIndex;
		this.methodDelta = methodDelta;
	}

	/**
	 * Maps a method name to every signature with that name. It is filled at the start of each
	 * process call and never cleared, so a reused instance keeps earlier entries.
	 */
	private final SetMap<String, String> methodLookup = new SetMap<>();

	@Override
	public Object process() throws SolmeRioException {
		// The map must be complete before getMethodsToUpdate and computeUpdatedValues run, since
		// both resolve names through it.
		for (String methodSignature : methodIndex.getAllMethods()) {
			methodLookup.add(MethodIndex.getMethodName(methodSignature), methodSignature);
		}

		List<String> addedOrChangedMethods = MethodIndex.getMethodKeysFromDelta(
				methodDelta.getAddedOrChangedKeysAsStrings());
		List<String> deletedMethods = MethodIndex.getMethodKeysFromDelta(methodDelta.getDeletedKeysAsStrings());

		// The update set is computed before any index is written, so getInverseCalls still sees
		// the inverse index as it was before this run.
		PairList<String, ArrayList<String>> updatedValues = computeUpdatedValues(
				getMethodsToUpdate(deletedMethods, addedOrChangedMethods));

		Set<String> modifiedOrDeletedMethods = new HashSet<>(deletedMethods);
		modifiedOrDeletedMethods.addAll(addedOrChangedMethods);

		// This runs before callIndex.setValues, while the call index still holds the state from
		// before this update.
		DependencyIndexBase.removeInverseDependencies(callIndex, inverseCallIndex,
				new ArrayList<>(modifiedOrDeletedMethods));

		callIndex.removeValues(deletedMethods);

		inverseCallIndex.removeValues(deletedMethods);

		// Methods skipped in computeUpdatedValues (no path, no element, no entity) are missing
		// from updatedValues, so their entries are not rewritten here.
		callIndex.setValues(updatedValues);
		DependencyIndexBase.updateInverseDependencies(inverseCallIndex, updatedValues);

		return null;
	}

	/** Computes the called methods for each of the given methods. */
	private PairList<String, ArrayList<String>> computeUpdatedValues(List<String> methodsToUpdate)
			throws StorageException {

		PairList<String, ArrayList<String>> result = new PairList<>();

		// The result is read by index alongside methodsToUpdate, so it must hold one path, or
		// null, per method in the same order.
		List<String> uniformPaths = methodIndex.getFilesForMethods(methodsToUpdate);
		Map<String, TokenElementInfo> elementInfoMap = collectTokenElementInfosForPaths(uniformPaths);

		for (int i = 0; i < methodsToUpdate.size(); i++) {
			String method = methodsToUpdate.get(i);
			String uniformPath = uniformPaths.get(i);

			if (uniformPath == null) {
				continue;
			}

			TokenElementInfo tokenElement = elementInfoMap.get(uniformPath);

			if (tokenElement == null) {
				getLogger().debug("Failed to access token element for method: " + method);
				continue;
			}
			if (tokenElement.getShallowEntities() == null) {
				getLogger().debug("Token element has no shallowEntities: " + uniformPath);
				continue;
			}

			// The name after the last '.' is tried first and the name after the last '#' second.
			// For an id like a#b.c the first attempt uses c.
			ShallowEntity methodEntity = lookupMethodByName(
					ShallowEntityTraversalUtils.listEntitiesOfType(tokenElement.getShallowEntities(),
							EShallowEntityType.METHOD), StringUtils.getLastPart(method, '.'));

			if (methodEntity == null) {
				methodEntity = lookupMethodByName(
						ShallowEntityTraversalUtils.listEntitiesOfType(tokenElement.getShallowEntities(),
								EShallowEntityType.METHOD), StringUtils.getLastPart(method, '#'));
			}

			if (methodEntity == null) {
				getLogger().debug("Could not find method entity for method: " + method);
				continue;
			}

			Set<String> calledMethods = collectMethodCalls(methodEntity, uniformPath);

			result.add(method, new ArrayList<>(calledMethods));
		}

		return result;
	}

	private Map<String, TokenElementInfo> collectTokenElementInfosForPaths(List<String> uniformPaths)
			throws StorageException {
		// Nulls are removed and duplicates collapsed, so each file is loaded once however many
		// methods it holds. tokenElements lines up with nonNullPaths by index.
		List<String> nonNullPaths = uniformPaths.stream().filter(path -> path != null).distinct()
				.collect(Collectors.toList());
		List<TokenElementInfo> tokenElements = contentIndex.getValues(nonNullPaths, true);

		Map<String, TokenElementInfo> pathToElementInfo = new HashMap<>();
		for (int i = 0; i < nonNullPaths.size(); i++) {
			// Files with no content entry are left out of the map, which makes
			// computeUpdatedValues log and skip their methods.
			if (tokenElements.get(i) != null) {
				pathToElementInfo.put(nonNullPaths.get(i), tokenElements.get(i));
			}
		}

		return pathToElementInfo;
	}

	/** Extracts the included methods from the given shallow entity. */
	private Set<String> collectMethodCalls(ShallowEntity methodEntity, String uniformPath) {
		Set<String> calledMethods = new HashSet<>();
		// Only STATEMENT entities under the method are parsed. Statements the recognizer does not
		// see as a call are skipped.
		for (ShallowEntity statement : ShallowEntityTraversalUtils
				.listEntitiesOfType(Collections.singleton(methodEntity), EShallowEntityType.STATEMENT)) {
			Optional<AbapMethodCallRecognizer.MethodCallInfo> methodCallInfo = AbapMethodCallRecognizer
					.parse(statement.includedTokens());
			if (!methodCallInfo.isPresent()) {
				continue;
			}
			calledMethods.addAll(lookupMethodCall(methodCallInfo.get(), uniformPath));
		}
		return calledMethods;
	}

	/** Looks up the given method call, i.e. resolves it to a method signature. */
	private Set<String> lookupMethodCall(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo,
			String callerUniformPath) {

		Set<String> calledMethods = new HashSet<>();

		// The call name is lowercased before lookup. If no signature has that name, the call adds
		// nothing.
		Set<String> resolvedMethods = methodLookup.getCollection(methodCallInfo.getMethodName().toLowerCase());

		if (resolvedMethods == null) {
			return calledMethods;
		}

		// For a static call with a container, the first signature ending in container + "." +
		// method wins and is returned alone. If none ends that way, the result stays empty and
		// there is no fallback to the other branches.
		if (methodCallInfo.isStaticCall() && !methodCallInfo.getMethodContainerName().isEmpty()) {
			for (String resolvedMethod : resolvedMethods) {
				if (resolvedMethod
						.endsWith(methodCallInfo.getMethodContainerName() + "." + methodCallInfo.getMethodName())) {
					calledMethods.add(resolvedMethod);
					return calledMethods;
				}
			}
		} else if (methodCallInfo.isFormCall()) {
			// FORM calls prefer signatures in the caller's own file, those starting with
			// callerPath + "#". Only when there are none are all same-named signatures used.
			Set<String> targetsInSameFile = resolvedMethods.stream()
					.filter(potentialTarget -> potentialTarget.startsWith(callerUniformPath + "#"))
					.collect(Collectors.toSet());
			if (!targetsInSameFile.isEmpty()) {
				calledMethods.addAll(targetsInSameFile);
			} else {
				calledMethods.addAll(resolvedMethods);
			}
		} else {
			calledMethods.addAll(resolvedMethods);
		}
		return calledMethods;
	}

	/** Looks up a method by its name. */
	private static ShallowEntity lookupMethodByName(Collection<ShallowEntity> methods, String name) {
		for (ShallowEntity method : methods) {
			// A start-of-selection entity matches its own name or the literal "start-of-selection"
			// in either all-lower or all-upper case. Other entities match only by exact name, and
			// only as method implementation, form or function. The first match in iteration order
			// wins.
			if (method.getSubtype().equals("start-of-selection")) {

				if (name.equals(method.getName()) || "start-of-selection".equals(name)
						|| "START-OF-SELECTION".equals(name)) {
					return method;
				}
			}
			if (name.equals(method.getName()) && (method.getSubtype().equals("method implementation") ||
					method.getSubtype().equals("form") || method.getSubtype().equals("function"))) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Computes the methods for which the value in the index must be modified based
	 * on the added, changed, or deleted methods.
	 */
	private List<String> getMethodsToUpdate(List<String> deletedMethods, List<String> modifiedMethods)
			throws StorageException {

		// For example, if A calls B and C, B is changed and C is deleted, then both A and B are
		// recomputed. If A were also deleted, only B would be recomputed, because deleted methods
		// are removed last.
		Set<String> result = new HashSet<>(modifiedMethods);

		result.addAll(getInverseCalls(deletedMethods));
		result.addAll(getInverseCalls(modifiedMethods));
		result.removeAll(deletedMethods);

		return new ArrayList<>(result);
	}

	/**
	 * Gets the inverse method calls (i.e. all methods that may call the given
	 * methods) for the given methods by looking up the name in all files.
	 */
	private List<String> getInverseCalls(List<String> methodIds) throws StorageException {

		// Each id is reduced to the part after its last '.'. Every signature sharing that name is
		// added, so callers recorded against a same-named method in another container are included
		// too.
		Set<String> methodNames = methodIds.stream().map(id -> StringUtils.getLastPart(id, ".")).collect(Collectors.toSet());
		List<String> allMethodIds = Stream.concat(methodIds.stream(), methodNames.stream()
				.flatMap(name -> methodLookup.getCollectionOrEmpty(name).stream()))
				.distinct().collect(Collectors.toList());

		ArrayList<String> result = new ArrayList<>();
		for (ArrayList<String> value : inverseCallIndex.getCalledMethods(allMethodIds)) {
			if (value != null) {
				result.addAll(value);
			}
		}
		return result;
	}
}
