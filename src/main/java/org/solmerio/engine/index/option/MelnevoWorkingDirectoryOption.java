package org.solmerio.engine.index.option;

import java.io.File;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;

/** The directory in which connectors may store local data (e.g. repository clones). */
public class MelnevoWorkingDirectoryOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The working directory. */
	@AOptionFieldDescription(description = "Directory for local data such as repository clones")
	public String workingDirectory = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Empty means unset, and getWorkingDirectory then falls back to the caller's default.
		if (StringUtils.isEmpty(workingDirectory)) {
			return null;
		}
		File directory = new File(workingDirectory);
		// A path that does not exist yet is accepted. Only an existing path that is not a
		// directory is rejected.
		if (directory.exists() && !directory.isDirectory()) {
			return "The working directory " + workingDirectory + " is not a directory.";
		}
		return null;
	}

	/** Returns the configured working directory or the given default if none is configured. */
	public static String getWorkingDirectory(PartitionedStorageSystem rootStorageSystem, String defaultDirectory)
			throws StorageException {
		// Server options live in the global partition, so the root storage system is narrowed to
		// it before opening the index.
		MelnevoWorkingDirectoryOption option = ServerOptionRegistry.getInstance().getServerOption(
				"ts.working.directory", MelnevoWorkingDirectoryOption.class,
				IndexUtils.openServerOptionIndex(IndexUtils.getGlobalPartition(rootStorageSystem)));
		if (StringUtils.isEmpty(option.workingDirectory)) {
			return defaultDirectory;
		}
		return option.workingDirectory;
	}
}
