/*
 * Runs as a scheduled job that copies the source instance's global data into this instance. It
 * first stores a fresh project import state for each project name the source reports, then
 * downloads the global backup and passes it to BackupReader with global data import turned on. The
 * import progress moves from GLOBAL_IMPORT_SCHEDULED to GLOBAL_IMPORT_STARTED and then to
 * GLOBAL_IMPORT_FINISHED. The base class sets client and serverDetails before this method runs.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class GlobalDataImportTrigger extends InstanceImportTriggerBase {

	@Override
	public void doExecute() throws StorageException, ServiceCallException {
		// The service sets this state right after it schedules the job. This check sits outside
		// the try block, so a state mismatch is thrown without moving the state back to
		// CREDENTIALS_PRESENT.
		expectState(EInstanceImportState.GLOBAL_IMPORT_SCHEDULED);
		setState(EInstanceImportState.GLOBAL_IMPORT_STARTED);

		// Any failure returns to the state of stored credentials, so the global import can be
		// fetched again.
		try {
			InstanceImportIndex instanceImportIndex = openInstanceImportIndex();
			for (String project : client.getProjectList(serverDetails)) {
				instanceImportIndex.setProjectState(new ProjectImportState(project));
			}

			byte[] backupData = client.loadGlobalBackup(serverDetails);
			// A missing backup fails the import like a failed download.
			if (backupData == null) {
				throw new ServiceCallException("No global data returned from remote server!");
			}

			try (InputStream stream = new ByteArrayInputStream(backupData)) {
				BackupReader.importBackupData(stream,
						new BackupReadingParameters(rootStorageSystem, specificationLoader, getLogger())
								.setImportGlobalData(true));
			} catch (IOException | ServiceException | TriggerCompilationException | ProjectConfigurationException e) {
				// All import failures are wrapped so the trigger reports them as storage errors.
				throw new StorageException(e);
			}

			// This is reached only when the project listing, the download and the backup import
			// all returned without an exception.
			setState(EInstanceImportState.GLOBAL_IMPORT_FINISHED);
		} catch (ServiceCallException | StorageException | RuntimeException e) {
			setState(EInstanceImportState.CREDENTIALS_PRESENT);
			throw e;
		}
	}
}
