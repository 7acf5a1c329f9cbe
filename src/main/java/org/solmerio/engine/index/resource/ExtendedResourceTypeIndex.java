package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing an extended resource type (e.g. why a file's content was excluded, or a special file kind) by
 * uniform path.
 */
@AIndex(name = ExtendedResourceTypeIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExtendedResourceTypeIndex extends StringIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "ext-resource-type";

	/** Constructor. */
	public ExtendedResourceTypeIndex(IStore store) {
		// Only BRANCHED: unlike the content indexes, this one is stored uncompressed.
		super(store);
	}
}
