/*
 * Keeps the include index in step with content changes. Deleted ABAP files have their stored
 * includes removed, while each added or changed ABAP file is scanned for include statements. Each
 * included program name is resolved to one uniform path through the path lookup index, and the
 * resulting target set is stored. The indexes and delta must be injected through
 * setContentStoreAndDelta and the field parameters before process runs.
 */
package com.melnevo.index.testgap.abap;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Updates {@link AbapIncludeIndex} when source code changes. */
@ASolmeRioProcessor(description = "Updates the ABAP include index when source code has changed.")
public class AbapIncludeSynchronizer extends SolmeRioProcessorBase {

	/** Old content index */
	private TokenElementIndex oldContentIndex;

	/** Current content index */
	private TokenElementIndex contentIndex;

	/** Delta with added and deleted files */
	private KeyDelta contentDelta;

	/** Index containing include relations. This is read-write. */
	@ASolmeRioFieldParameter(parameter = "abap-includes", attribute = "rw-index", description = "Index containing include relations.")
	public AbapIncludeIndex includeIndex;

	/** Index for path lookups */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index", description = "Index for path lookups.")
	public PathLookupIndex lookupIndex;

	/**
	 * Set content store, previous content store, and key delta for determining
	 * files that have to be scanned.
	 */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "Index containing element content.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous content index.") TokenElementIndex oldIndex,
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") TokenElementIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		oldContentIndex = oldIndex;
		contentIndex = newIndex;
		contentDelta = delta;
	}

	/** Matches all ABAP class and interface paths */
	private static final Pattern CLASS_OR_INTERFACE_PATH = Pattern.compile(".*/(CLAS|INTF)/([^/]+)\\.abap$");

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Deleted paths are read from the previous content index, because the current one no
		// longer holds them.
		for (String path : contentDelta.getDeletedKeysAsStrings()) {
			TokenElementInfo element = oldContentIndex.getValue(path);
			if (element.getLanguage() == ELanguage.ABAP) {
				includeIndex.removeIncludes(path);
			}
		}

		// Non-ABAP elements are skipped. Each ABAP element gets a freshly computed target set
		// stored for its path.
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			TokenElementInfo element = contentIndex.getValue(path);
			if (element.getLanguage() != ELanguage.ABAP) {
				continue;
			}

			updateIncludes(element);
		}

		return null;
	}

	/**
	 * Extracts includes and updates the index.
	 * 
	 * @param element
	 *            The element being processed.
	 */
	private void updateIncludes(TokenElementInfo element) throws SolmeRioException {
		// addInclude returns false after recording an include and true for entities it does not
		// take.
		List<String> includes = new ArrayList<>();
		ShallowEntity.traverse(element.getShallowEntities(), e -> addInclude(e, includes));

		// A set removes duplicates, so two include statements naming one program yield a single
		// target.
		Set<String> targets = new HashSet<>();
		for (String name : includes) {
			name = AbapCoreUtils.formatAbapIdentifier(name);
			String path = lookupObject(name);
			// Names that resolve to no path are dropped. An element whose includes all fail to
			// resolve still stores an empty target set.
			if (path == null) {
				continue;
			}

			targets.add(path);
		}

		includeIndex.storeIncludes(element.getUniformPath(), targets);
	}

	/** Adds a single include from the given traversal */
	private static boolean addInclude(ShallowEntity entity, List<String> includes) {
		// Only META or STATEMENT entities whose subtype is exactly "include" pass this check.
		if (hasWrongType(entity)) {
			return true;
		}

		List<IToken> tokens = entity.ownStartTokens();
		// The second start token is the program name. For example, the tokens INCLUDE and zprog
		// yield "ZPROG". The entity is skipped when that token is missing or has a filtered token
		// type.
		if (tokens.size() < 2 || AbapShallowParser.INCLUDE_FILTER_TOKEN_TYPES.contains(tokens.get(1).getType())) {
			return true;
		}

		includes.add(tokens.get(1).getText().toUpperCase());
		return false;
	}

	/** Returns true if the entity has the wrong type */
	private static boolean hasWrongType(ShallowEntity entity) {
		EShallowEntityType type = entity.getType();
		if (type != EShallowEntityType.META && type != EShallowEntityType.STATEMENT) {
			return true;
		}

		return !entity.getSubtype().equals("include");
	}

	/** Performs a path lookup for the given program. */
	private String lookupObject(String name) throws StorageException {
		// The lookup first tries the exact file name formed by the name plus ".abap".
		List<String> paths = lookupIndex.lookupPath(name + ".abap").getSecond();
		// The suffix fallback runs only for names matching the generated BW program pattern, and
		// only when the direct lookup found nothing.
		if (paths.isEmpty() && AbapCoreUtils.GENERATED_BW_PROGRAM_NAME.matcher(name).matches()) {
			paths = lookupIndex.lookupSingleSuffix(name + ").abap");
		}

		if (paths.isEmpty()) {
			return null;
		}

		// Class and interface files are discarded, so only other object files remain as include
		// targets.
		paths.removeIf(AbapIncludeSynchronizer::isClassOrInterface);
		// When several candidates remain, an error is logged, yet one of them is still returned by
		// getAny.
		if (paths.size() > 1) {
			getLogger().error("Found multiple paths for object '" + name
					+ "', although ABAP object names should be unique: " + paths.toString()
					+ ". File layout seems corrupted. Please issue a support request.");
		}
		return CollectionUtils.getAny(paths);
	}

	/** Returns true if the path is either a class or an interface. */
	private static boolean isClassOrInterface(String path) {
		// Because matches() is used, the whole path must end in /CLAS/<name>.abap or
		// /INTF/<name>.abap. For example, "src/CLAS/ZCL_X.abap" matches but "src/PROG/ZX.abap"
		// does not.
		return CLASS_OR_INTERFACE_PATH.matcher(path).matches();
	}

}
