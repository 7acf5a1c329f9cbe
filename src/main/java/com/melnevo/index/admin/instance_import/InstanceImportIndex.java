package com.melnevo.index.admin.instance_import;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Index storing the instance import credentials, progress and project states. */
@AIndex(name = InstanceImportIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class InstanceImportIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "instance-import";

	/** Key for {@link InstanceImportCredentials}. */
	private static final String CREDENTIALS_KEY = InstanceImportCredentials.class.getSimpleName();

	/** Key for {@link InstanceImportProgress}. */
	private static final String IMPORT_PROGRESS_KEY = InstanceImportProgress.class.getSimpleName();

	/** Key prefix for projects. */
	private static final String PROJECT_KEY_PREFIX = "project:";

	/** Constructor. */
	public InstanceImportIndex(IStore store) {
		super(store);
	}

	/** Returns the saved credentials, if they exist. */
	public Optional<InstanceImportCredentials> getCredentials() throws StorageException {
		// The stored value is absent until credentials are first set; the null that
		// deserialization then yields becomes an empty Optional.
		InstanceImportCredentials credentials = (InstanceImportCredentials) StorageUtils
				.deserialize(store.getWithString(CREDENTIALS_KEY));
		return Optional.ofNullable(credentials);
	}

	/** Sets the credentials. */
	public void setCredentials(InstanceImportCredentials credentials) throws StorageException {
		store.putWithString(CREDENTIALS_KEY, StorageUtils.serialize(credentials));
	}

	/** Removes credentials from index. */
	public void clearCredentials() throws StorageException {
		store.removeWithString(CREDENTIALS_KEY);
	}

	/** Gets the currently saved import progress, or unconfigured if not set. */
	public InstanceImportProgress getImportProgress() throws StorageException {
		InstanceImportProgress progress = (InstanceImportProgress) StorageUtils
				.deserialize(store.getWithString(IMPORT_PROGRESS_KEY));
		// Nothing has been stored yet, so a fresh progress in the unconfigured state is returned;
		// it is not written back to the store.
		if (progress == null) {
			return new InstanceImportProgress(EInstanceImportState.UNCONFIGURED);
		}
		return progress;
	}

	/** Updates the importer progress. */
	public void setImportProgress(InstanceImportProgress progress) throws StorageException {
		store.putWithString(IMPORT_PROGRESS_KEY, StorageUtils.serialize(progress));
	}

	/** Returns states for all known projects. */
	public List<ProjectImportState> getProjectStates() throws StorageException {
		List<byte[]> result = new ArrayList<>();
		// Only values are collected; keys carry the "project:" prefix plus the project name and
		// are not needed because each state holds its project.
		store.scan(PROJECT_KEY_PREFIX, (k, v) -> result.add(v));
		return CollectionUtils.mapWithException(result, (v) -> (ProjectImportState) StorageUtils.deserialize(v));
	}

	/** Updates a single project's state. */
	public void setProjectState(ProjectImportState state) throws StorageException {
		// One entry per project, so saving a state for the same project again overwrites the
		// earlier one.
		store.putWithString(PROJECT_KEY_PREFIX + state.getProject(), StorageUtils.serialize(state));
	}

	/** Removes all data from the index. */
	public void clearIndex() throws StorageException {
		// An empty prefix matches every key, which removes credentials, progress and all project
		// states together.
		store.removeByPrefix(new byte[0]);
	}

}
