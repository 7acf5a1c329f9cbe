package com.melnevo.service.admin.instance_import;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.admin.instance_import.ProjectImportState.EProjectImportState;

import org.junit.Test;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.index.run.LicensedProjectRun;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;

/** Runs the import triggers as the worker runs them after the instance import service scheduled them. */
public class InstanceImportTriggerTest {

	/** A source instance that answers the global backup download with "not found" leaves the global import open again. */
	@Test
	public void testMissingBackupAllowsNewGlobalImport() throws Exception {
		LicensedProjectRun run = new LicensedProjectRun();
		InstanceImportIndex index = run.global.openGlobalIndex(InstanceImportIndex.class, null);
		index.setCredentials(new InstanceImportCredentials("http://localhost:8080/", "admin", "token"));
		index.setImportProgress(new InstanceImportProgress(EInstanceImportState.GLOBAL_IMPORT_SCHEDULED));
		// the source lists one project, then has no backup
		ServiceClientUtils.setRequestExecutionInterceptor((request, type) -> {
			ServiceClientUtils.setRequestExecutionInterceptor((backupRequest, backupType) -> null);
			return new String[] { "a" };
		});
		GlobalDataImportTrigger trigger = new GlobalDataImportTrigger();
		trigger.init(null, run.storage, new LoggerMock(), run.loader, null);

		assertThrows(StorageException.class, trigger::execute);
		assertEquals(EInstanceImportState.CREDENTIALS_PRESENT, index.getImportProgress().getState());
	}

	/** A project the source instance has no backup of is marked as failed and the project import finishes. */
	@Test
	public void testMissingProjectBackupMarksProjectFailed() throws Exception {
		LicensedProjectRun run = new LicensedProjectRun();
		InstanceImportIndex index = run.global.openGlobalIndex(InstanceImportIndex.class, null);
		index.setCredentials(new InstanceImportCredentials("http://localhost:8080/", "admin", "token"));
		index.setProjectState(new ProjectImportState("a", EProjectImportState.SCHEDULED_FOR_IMPORT));
		index.setImportProgress(new InstanceImportProgress(EInstanceImportState.PROJECT_IMPORT_SCHEDULED));
		ServiceClientUtils.setRequestExecutionInterceptor((request, type) -> null);
		ProjectDataImportTrigger trigger = new ProjectDataImportTrigger();
		trigger.init(null, run.storage, new LoggerMock(), run.loader, null);

		trigger.execute();
		assertEquals(EProjectImportState.IMPORT_FAILED, index.getProjectStates().get(0).getState());
		assertEquals(EInstanceImportState.PROJECT_IMPORT_FINISHED, index.getImportProgress().getState());
	}
}
