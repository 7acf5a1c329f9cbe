package org.solmerio.engine.index.repository.history.match.name;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Project index mapping file names to the {@link PathEntry} of all paths having that name. Used to find the origin of
 * moved files.
 */
@AIndex(name = PathByNameIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class PathByNameIndex extends SerializationBasedValueIndexBase<PathEntry> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "paths-by-name";

	/** Constructor. */
	public PathByNameIndex(IStore store) {
		super(store);
	}

	/** Returns the file names of the paths (the keys of this index), in the same order. */
	public static List<String> extractNamesFromPaths(List<String> paths) {
		// The result matches the input in size and order, so entry i belongs to paths.get(i); two
		// paths with the same file name give two equal entries.
		List<String> names = new ArrayList<>(paths.size());
		for (String path : paths) {
			names.add(UniformPathUtils.getElementName(path));
		}
		return names;
	}
}
