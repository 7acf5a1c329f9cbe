package org.solmerio.engine.index.resource;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Keeps the {@link PathLookupIndex} in sync with the paths of the content index.
 */
@ASolmeRioProcessor(description = "Updates the path lookup index with the added and deleted paths of the content index.")
public class PathLookupUpdater extends ContentIndexInputProcessorBase {

	/** The path lookup index to update. */
	@ASolmeRioFieldParameter(parameter = PathLookupIndex.INDEX_NAME, attribute = "rw-index", description = "The path lookup index.")
	public PathLookupIndex pathLookupIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws StorageException {
		// Removal runs before addition, so a path that is both deleted and added in the same delta
		// ends up present.
		pathLookupIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		pathLookupIndex.addPaths(contentDelta.getAddedOrChangedKeysAsStrings());
		return null;
	}
}
