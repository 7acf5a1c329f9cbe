/*
 * Base for the import jobs. Its final execute method loads the stored credentials, turns them into
 * server details and then runs the subclass's doExecute. Subclasses share the client and
 * serverDetails fields. They also share state helpers that read and write the progress state in
 * the global InstanceImportIndex.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base class for triggers in the instance import process.
 * This uses the {@link InstanceImportIndex} to retrieve credentials and state.
 */
public abstract class InstanceImportTriggerBase
		extends PrivilegedTriggerBase {

	protected final InstanceImportClient client = new InstanceImportClient();
	/**
	 * Null until execute sets it from the stored credentials, so it is only valid inside
	 * doExecute.
	 */
	protected ServerDetails serverDetails;

	@Override
	public final void execute() throws StorageException {
		// A job that runs after the credentials were cleared fails here, before doExecute runs and
		// before any state changes.
		InstanceImportCredentials credentials = openInstanceImportIndex().getCredentials()
				.orElseThrow(() -> new StorageException("Expected credentials to be present at this stage!"));
		serverDetails = credentials.toServerDetails();

		try {
			doExecute();
		} catch (ServiceCallException e) {
			// Remote call failures reach the job runner only as StorageException.
			throw new StorageException(e);
		}
	}

	protected abstract void doExecute() throws StorageException, ServiceCallException;

	/** Check that the current state is the given one */
	protected void expectState(EInstanceImportState expectedState)
			throws StorageException {
		// Unlike the service's check, this throws a StorageException and accepts exactly one
		// state.
		if (currentState() != expectedState) {
			throw new StorageException(
					"Expected to be in state " + expectedState + ", but was in state " + currentState());
		}
	}

	/** Get "import progress" state */
	protected EInstanceImportState currentState()
		throws StorageException {
		return openInstanceImportIndex().getImportProgress().getState();
	}

	/** Set "import progress" state */
	protected void setState(EInstanceImportState to) throws StorageException {
		openInstanceImportIndex().setImportProgress(
				new InstanceImportProgress(to));
	}

	/** Opens the {@link InstanceImportIndex} */
	protected InstanceImportIndex openInstanceImportIndex() throws StorageException {
		return IndexUtils.getGlobalPartition(rootStorageSystem)
				.openGlobalIndex(InstanceImportIndex.class, null);
	}
}
