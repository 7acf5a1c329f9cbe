package org.solmerio.engine.index.code_clones;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.code_clones.index.CloneIndex;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Keeps the clone chunk index up to date with the content: the changed code files are normalized with the
 * {@link FastUnifiedNormalization} and their chunks replace the old ones; deleted and excluded files lose theirs.
 */
@ASolmeRioProcessor(description = "Updates the clone chunk index for the changed code files (unified normalization).")
public class UnifiedCloneIndexSynchronizer extends SolmeRioProcessorBase {

	/** The content index. */
	private TokenElementIndex contentIndex;

	/** The delta of the content index. */
	private KeyDelta contentDelta;

	/** The clone chunk index. */
	@ASolmeRioFieldParameter(parameter = RawCloneIndex.INDEX_NAME, attribute = "rw-index", description = "The clone chunk index.")
	public RawCloneIndex cloneIndex;

	/** The number of units per chunk. */
	@ASolmeRioFieldParameter(parameter = "chunk", attribute = "length", description = "The number of units per chunk.")
	public int chunkLength;

	/** The files excluded from the index. */
	private final IncludeExcludeAntPatternSupport patternSupport = new IncludeExcludeAntPatternSupport();

	/** Constructor. */
	public UnifiedCloneIndexSynchronizer() {
		// Every file is included by default, so only the patterns added through addExcludePattern
		// narrow the indexed files.
		patternSupport.addIncludePattern("**");
	}

	/** Sets the content index and its delta. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content index and its delta.")
	public void setContent(@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		contentIndex = index;
		contentDelta = delta;
	}

	/** Adds a pattern of files to exclude. */
	@ASolmeRioParameter(name = "ant-pattern", description = "Excludes the files matching the ant pattern.")
	public void addExcludePattern(@ASolmeRioAttribute(name = "pattern", description = "The ant pattern.") String pattern) {
		patternSupport.addExcludePattern(pattern);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		ICloneIndexStore store = cloneIndex.createCloneIndexStore();
		// The length is written only when it changed, so an unchanged length costs no store write.
		if (PersistedOptions.readChunkLength(store) != chunkLength) {
			PersistedOptions.setChunkLength(store, chunkLength);
		}
		// This is a mutable copy because excluded changed paths are appended below and then
		// removed like deleted files.
		List<String> removedPaths = new ArrayList<>(contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = new ArrayList<>();
		for (String path : TokenElementIndexDeltaScope.reduceToCodePaths(contentDelta.getAddedOrChangedKeysAsStrings())) {
			if (patternSupport.isIncluded(path)) {
				changedPaths.add(path);
			} else {
				// A file that is now excluded may still hold chunks from an earlier run, so it is
				// treated like a deleted one.
				removedPaths.add(path);
			}
		}
		for (String path : removedPaths) {
			// Inserting an empty list replaces the old chunks. Origins without an entry are
			// skipped, so no entry is created for them.
			if (store.getChunksByOrigin(path) != null) {
				store.insertChunks(path, Collections.emptyList());
			}
		}
		// Every language gets a normalization, as the clone detection also normalizes the changed files that are not
		// indexed (e.g. text files or files without extension, which the content holds as C/C++).
		for (ELanguage language : ELanguage.values()) {
			// Existing normalizations are kept; only languages without one get the default.
			if (new PersistedOptions(store).getNormalization(language) == null) {
				PersistedOptions.setNormalization(store, language, new FastUnifiedNormalization());
			}
		}
		// This is created only after the chunk length and the normalizations have been written to
		// the store it wraps.
		CloneIndex index = new CloneIndex(store, getLogger());
		for (ITokenElement element : TokenElementIndexDeltaScope
				.convertToElements(contentIndex.getValues(changedPaths, true))) {
			index.insertFile(element);
		}
		return null;
	}
}
