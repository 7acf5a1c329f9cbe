/*
 * Stores upload commit infos through the base index and additionally keeps, under one reserved
 * key, a serialized list of all architecture paths currently present. setCommitInfo recomputes
 * that list on each upload as previous paths plus uploaded minus deleted, and
 * getAllArchitecturePaths reads it back.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Index for uploaded architectures. */
@AIndex(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ExternalArchitectureUploadIndex extends ExternalUploadIndexBase<ArchitectureUploadInfo>
		implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "external-architecture-uploads";

	/** Key for the list of all existing architecture paths. */
	private static final String ARCHITECTURES_PATH_KEY = "#-#architectures#-#";

	/** Create a new instance. */
	public ExternalArchitectureUploadIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void setCommitInfo(ArchitectureUploadInfo architectureUploadInfo) throws StorageException {
		super.setCommitInfo(architectureUploadInfo);

		// Adds are applied before removals, so a path both uploaded and deleted ends up absent;
		// for example, existing {a, b}, upload [c], delete [a] gives {b, c}.
		Set<String> newExistingArchitectures = new HashSet<String>(getAllArchitecturePaths());
		newExistingArchitectures.addAll(architectureUploadInfo.getUniformPaths());
		newExistingArchitectures.removeAll(architectureUploadInfo.getDeletedArchitectures());

		// The whole list is rewritten each time, and passing through a HashSet drops duplicates
		// and any previous order.
		store.putWithString(ARCHITECTURES_PATH_KEY, StorageUtils.serialize(new ArrayList<String>(newExistingArchitectures)));
	}

	/** Returns a list of all paths from all previously uploaded architectures. */
	public List<String> getAllArchitecturePaths() throws StorageException {
		ArrayList<String> paths = StorageUtils
				.deserializeStringList(store.getWithString(ARCHITECTURES_PATH_KEY));
		// A null result becomes an empty list, so callers need no null check.
		return CollectionUtils.emptyIfNull(paths);
	}
}
