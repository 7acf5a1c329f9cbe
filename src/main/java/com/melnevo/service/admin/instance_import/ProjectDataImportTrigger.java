/*
 * Runs as a scheduled job that imports every project currently marked SCHEDULED_FOR_IMPORT in the
 * instance import index. For each such project it downloads the project backup and feeds it to
 * BackupReader. It records the outcome on the project state, either IMPORTED_SUCCESSFULLY or
 * IMPORT_FAILED with a message. Download and import failures of one project do not stop the loop,
 * so the overall state still ends at PROJECT_IMPORT_FINISHED. A StorageException from index access
 * still ends the run early.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class ProjectDataImportTrigger extends InstanceImportTriggerBase {

	@Override
	public void doExecute() throws StorageException {
		expectState(EInstanceImportState.PROJECT_IMPORT_SCHEDULED);
		setState(EInstanceImportState.PROJECT_IMPORT_STARTED);

		InstanceImportIndex instanceImportIndex = openInstanceImportIndex();
		ProjectIndex projectIndex = IndexUtils.getGlobalPartition(rootStorageSystem)
				.openGlobalIndex(ProjectIndex.class, null);

		for (ProjectImportState project : instanceImportIndex.getProjectStates()) {
			if (project.getState() == ProjectImportState.EProjectImportState.SCHEDULED_FOR_IMPORT) {
				importProject(project, instanceImportIndex, projectIndex);
			}
		}

		setState(EInstanceImportState.PROJECT_IMPORT_FINISHED);
	}

	/** Import data for a single project */
	private void importProject(ProjectImportState project, InstanceImportIndex instanceImportIndex,
			ProjectIndex projectIndex)
			throws StorageException {
		String projectName = project.getProject();

		// Whether the project already exists decides two things: the progress wording and whether
		// BackupReader may create projects.
		boolean projectExists = projectIndex.getValue(projectName) != null;
		updateImportProgress(projectName, projectExists, instanceImportIndex);

		byte[] backupData;
		try {
			// Download failures are caught here, so this method never throws ServiceCallException.
			// That is why doExecute declares only StorageException.
			backupData = client.loadProjectBackup(projectName, serverDetails);
		} catch (ServiceCallException e) {
			instanceImportIndex.setProjectState(
					new ProjectImportState(projectName, ProjectImportState.EProjectImportState.IMPORT_FAILED,
							"Could not download backup: " + e.getMessage()));
			return;
		}
		// A missing backup fails this project like a failed download.
		if (backupData == null) {
			instanceImportIndex.setProjectState(new ProjectImportState(projectName,
					ProjectImportState.EProjectImportState.IMPORT_FAILED, "No backup returned from remote server!"));
			return;
		}

		BackupReadingParameters parameters = new BackupReadingParameters(rootStorageSystem, specificationLoader,
				getLogger()).setCreateProjects(!projectExists);

		try (InputStream stream = new ByteArrayInputStream(backupData)) {
			BackupReader.importBackupData(stream, parameters);
			instanceImportIndex.setProjectState(
					new ProjectImportState(projectName, ProjectImportState.EProjectImportState.IMPORTED_SUCCESSFULLY));
		} catch (IOException | ServiceException | TriggerCompilationException | ProjectConfigurationException e) {
			instanceImportIndex.setProjectState(
					new ProjectImportState(projectName, ProjectImportState.EProjectImportState.IMPORT_FAILED,
							"Could not import backup: " + e.getMessage()));
		}
	}

	/** Update "import progress" state */
	private static void updateImportProgress(String projectName, boolean projectExists,
			InstanceImportIndex instanceImportIndex) throws StorageException {
		String importing = "Importing";
		if (projectExists) {
			importing = "Reimporting";
		}
		// Keeps the overall state at PROJECT_IMPORT_STARTED and adds a message naming the project
		// currently being imported.
		instanceImportIndex.setImportProgress(new InstanceImportProgress(
				EInstanceImportState.PROJECT_IMPORT_STARTED, importing + " project " + projectName));
	}
}
