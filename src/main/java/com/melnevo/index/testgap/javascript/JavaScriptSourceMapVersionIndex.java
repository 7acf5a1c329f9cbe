package com.melnevo.index.testgap.javascript;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Index mapping application versions of a JavaScript project to the commit their source maps were uploaded for.
 * Coverage of a version is attributed to this commit.
 */
@AIndex(name = JavaScriptSourceMapVersionIndex.INDEX_NAME, options = { EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class JavaScriptSourceMapVersionIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "javascript-source-map-versions";

	/** Constructor. */
	public JavaScriptSourceMapVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the commit for the version unless a different commit is already stored. In that case a warning is
	 * logged and the first commit is kept, so coverage of the version stays attributed to one commit.
	 */
	public void insertVersionTimestamp(String version, CommitDescriptor commit, ILogger logger)
			throws StorageException {
		// Null means the version has not been seen before.
		CommitDescriptor existingCommit = getValue(version);
		// An equal commit falls through and is simply written again, which leaves the stored value
		// unchanged.
		if (existingCommit != null && !existingCommit.equals(commit)) {
			logger.warn("Source maps for the already known version " + version + " were uploaded for commit " + commit
					+ ". Keeping the commit of the first upload (" + existingCommit + ").");
			return;
		}
		// Reached for a new version or a repeated upload for the same commit.
		setValue(version, commit);
	}
}
