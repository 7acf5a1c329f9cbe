package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Fills the content index ({@link TokenElementIndex}) from the {@link BasicTokenElementIndex}: scans and parses the
 * changed files and removes the deleted ones.
 */
@ASolmeRioProcessor(description = "Scans and parses the changed files of the basic token element index into the content index.")
public class ContentIndexSynchronizer extends SolmeRioProcessorBase {

	/** The content index to write to. */
	@ASolmeRioFieldParameter(parameter = TokenElementIndex.INDEX_NAME, attribute = "rw-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/**
	 * Whether the shallow entities are parsed from the filtered text (default). Otherwise they are parsed from the
	 * unprocessed text.
	 */
	@ASolmeRioFieldParameter(parameter = "postprocess", attribute = "value", optional = true, description = "Whether to parse the filtered text.")
	public boolean postprocess = true;

	/** The basic token element index. */
	private BasicTokenElementIndex basicTokenElementIndex;

	/** The delta of the basic token element index. */
	private KeyDelta basicTokenElementDelta;

	/** Sets the basic token element index and its delta. */
	@ASolmeRioParameter(name = BasicTokenElementIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The basic token element index and its delta.")
	public void setBasicTokenElementIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") BasicTokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		basicTokenElementIndex = index;
		basicTokenElementDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws StorageException {
		// Values come back in one batch, aligned by position with the paths.
		List<String> changedPaths = basicTokenElementDelta.getAddedOrChangedKeysAsStrings();
		List<BasicTokenElementInfo> infos = basicTokenElementIndex.getValues(changedPaths);
		PairList<String, TokenElementInfo> values = new PairList<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			BasicTokenElementInfo info = infos.get(i);
			// A changed key without a stored value is skipped, not removed.
			if (info != null) {
				values.add(changedPaths.get(i), createTokenElementInfo(info));
			}
		}
		// Set before removal, so a key in both lists ends up removed.
		contentIndex.setValues(values);
		contentIndex.removeValues(basicTokenElementDelta.getDeletedKeysAsStrings());
		return null;
	}

	/** Scans and parses the element. */
	private TokenElementInfo createTokenElementInfo(BasicTokenElementInfo info) {
		TokenElementInfo result = new TokenElementInfo(info.getUniformPath(), info.getLanguage(), info.getText(),
				info.getFilterDeletions(), info.getDetails());
		// With postprocess, the info built from the filtered text is kept as it is.
		if (postprocess) {
			return result;
		}
		// Otherwise, a new info is built with the same text and deletions plus the tokens and raw
		// shallow entities of the first one.
		return new TokenElementInfo(info.getUniformPath(), info.getLanguage(), info.getText(),
				info.getFilterDeletions(), info.getDetails(), result.getTokens(), result.getRawShallowEntities());
	}
}
