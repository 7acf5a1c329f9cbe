package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodInfoIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Updates {@link AbapScovMethodMappingIndex} when source code changes. */
@ASolmeRioProcessor(description = "Updates the ABAP method mapping index when source code has changed.")
public class AbapMethodMappingSynchronizer extends SolmeRioProcessorBase {

	/** Current content index */
	private TokenElementIndex contentIndex;

	/** Delta with added and deleted files */
	private KeyDelta contentDelta;

	/** Current include index. */
	private AbapIncludeIndex includeIndex;

	/** Old include index. */
	private AbapIncludeIndex oldIncludeIndex;

	/** Index containing method mappings. This is read-write. */
	@ASolmeRioFieldParameter(parameter = "abap-method-mappings", attribute = "rw-index", description = "Index containing method mappings.")
	public AbapScovMethodMappingIndex mappingIndex;

	/** Set old and new includes store. */
	@ASolmeRioParameter(name = "abap-includes", minOccurrences = 1, maxOccurrences = 1, description = "Index containing include relations.")
	public void setIncludeStoreAndDelta(
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous include index.") AbapIncludeIndex oldIndex,
			@ASolmeRioAttribute(name = "r-index", description = "The current include index.") AbapIncludeIndex newIndex) {
		oldIncludeIndex = oldIndex;
		includeIndex = newIndex;
	}

	/**
	 * Set content store and key delta for determining files that have to be
	 * scanned.
	 */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "Index containing element content.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") TokenElementIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		contentIndex = newIndex;
		contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> deletedAbapFiles = onlyAbapPaths(contentDelta.getDeletedKeysAsStrings());

		// Cleaning covers deleted as well as added or changed ABAP files.
		HashSet<String> pathsToClean = new HashSet<>(deletedAbapFiles);
		pathsToClean.addAll(onlyAbapPaths(contentDelta.getAddedOrChangedKeysAsStrings()));

		// Iterates a copy because the set grows during the loop; the old include index is used so
		// that objects which included a now-changed or deleted file are also refreshed.
		for (String path : new ArrayList<>(pathsToClean)) {
			// for each changed path
			// add all objects which include changed path directly or transitively
			pathsToClean.addAll(oldIncludeIndex.getInboundTransitive(path));
		}

		// remove old mappings
		for (String path : pathsToClean) {
			// Mappings are removed by object name prefix, so all features of the object go at
			// once.
			mappingIndex.removeMappingsByObjectName(pathToObject(path));
		}

		// Deleted files only lose their mappings; every other affected path is rebuilt from
		// current content.
		for (String path : CollectionUtils.differenceSet(pathsToClean, deletedAbapFiles)) {
			mappingIndex.putMappings(getMappings(path));
		}

		return null;
	}

	/**
	 * Returns SCOV IDs mapped to method IDs for the element with the given path
	 * and all elements which are included within it.
	 */
	private SetMap<ScovIdFeature, String> getMappings(String uniformPath) throws SolmeRioException {
		SetMap<ScovIdFeature, String> result = new SetMap<>();

		// for the element itself
		result.addAll(getAndExtract(uniformPath, uniformPath));

		// for each of its outbound paths
		for (String includedPath : includeIndex.getOutboundTransitive(uniformPath)) {
			// Methods in included files are keyed by the including object's feature path, while
			// the method ID still points to the included file.
			result.addAll(getAndExtract(includedPath, uniformPath));
		}

		return result;
	}

	/**
	 * Queries for the element with the given elementPath, and extracts SCOV IDs
	 * to method ID mappings for it. These SCOV IDs are ABAP features of the
	 * featurePath. Be aware that elementPath and featurePath might differ in an
	 * include relation.
	 */
	private SetMap<ScovIdFeature, String> getAndExtract(String elementPath, String featurePath) throws SolmeRioException {
		SetMap<ScovIdFeature, String> mappings = new SetMap<>();

		TokenElementInfo includedElement = contentIndex.getValue(elementPath);
		// A missing element yields no mappings instead of aborting the whole run.
		if (includedElement == null) {
			getLogger().error("Could not retrieve content for '" + elementPath
					+ "' - either the content delta or the AbapIncludeIndex contains invalid information.");
			return new SetMap<>();
		}

		List<ShallowEntity> rootEntities = includedElement.getShallowEntities();
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.selectEntities(rootEntities,
				AbapMethodMappingSynchronizer::isNonEmptyMethod);
		for (ShallowEntity method : methods) {
			String methodId = MethodInfoIndex.makeKeyFromPathAndRegion(elementPath,
					new OffsetBasedRegion(method.getStartOffset(), method.getEndOffset()));
			// Several methods may map to the same feature, so the set map can hold more than one
			// method ID per key.
			mappings.add(getFeatureFor(featurePath, method), methodId);
		}

		return mappings;
	}

	/** Converts the given uniform path to its ABAP object name */
	private static String pathToObject(String uniformPath) throws SolmeRioException {
		return new ParsedAbapElementPath(uniformPath).getElementName().getObjectName();
	}

	/** Returns a SCOV ID feature for the given path and method entity. */
	private static ScovIdFeature getFeatureFor(String path, ShallowEntity method) throws SolmeRioException {
		ParsedAbapElementPath abapPath = new ParsedAbapElementPath(path);
		String scovObjectName = AbapUtils.formatNameForSCOV(abapPath);
		return ScovIdFeature.createFrom(scovObjectName, method);
	}

	/**
	 * Returns true if the given element is a method which should be covered by
	 * SCOV.
	 */
	private static boolean isNonEmptyMethod(ShallowEntity element) {
		// Bare method declarations and methods without child entities are left out of the mapping.
		return element.getType().equals(EShallowEntityType.METHOD) && !"method declaration".equals(element.getSubtype())
				&& element.hasChildren();
	}

	/** Returns the ABAP uniform paths of the given list of uniform paths. */
	private static List<String> onlyAbapPaths(List<String> uniformPaths) {
		return CollectionUtils.filter(uniformPaths, path -> ELanguage.fromPath(path) == ELanguage.ABAP);
	}

}
