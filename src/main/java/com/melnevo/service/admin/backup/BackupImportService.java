/*
 * Imports a backup zip into the root storage, either from a file path on the server or from each
 * part uploaded under the backup parameter, and then redirects to the admin page. process checks
 * backup access, reads three checkbox options and builds a single BackupReadingParameters that
 * imports global data and creates projects unless creation is skipped. That one parameters object
 * is reused for every import in the request. A nonempty backup-path wins, and uploads are then not
 * read. Read, storage, trigger and configuration failures are all rethrown as
 * InternalServiceException.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for trigger the installation of backup zip.
 */
@ASolmeRioService(id = "import-backup", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to import a backup.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to backup page", description = "Imports the backup.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "backup", description = "The backup data"),
		@ASolmeRioServiceParameterDoc(name = "backup-path", description = "The backup path"),
		@ASolmeRioServiceParameterDoc(name = "skip-project-creation", description = "Whether to skip the project creation and only import backup data into existing projects. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = "skip-project-validation", description = "Whether to skip the project validation on import. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = "repair-external-results", description = "Whether to repair external analysis after importing them in case inconsistencies have been introduced. Set to 'on' to enable.") })
@AMelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Backup import event")
public class BackupImportService extends SolmeRioServiceBase {

	/** Name of backup request parameter. */
	public static final String BACKUP_PARAMETER = "backup";

	/** Name of backup path parameter. */
	public static final String BACKUP_PATH_PARAMETER = "backup-path";

	/** Name of skip project creation parameter. */
	public static final String SKIP_PROJECT_CREATION = "skip-project-creation";

	/** Name of skip project validation parameter. */
	public static final String SKIP_PROJECT_VALIDATION = "skip-project-validation";

	/** Name of the repair external results parameter. */
	public static final String REPAIR_EXTERNAL_RESULTS = "repair-external-results";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Backup access is checked before any parameter is read or any file is opened.
		getPermissions().checkBackupAccess();

		String backupPath = query
				.getStringParameter(BACKUP_PATH_PARAMETER);
		// Each option accepts the literal on sent by HTML checkboxes as well as any value that
		// getBooleanParameter reads as true.
		boolean skipProjectCreation = isCheckboxParameterSet(query,
				SKIP_PROJECT_CREATION);
		boolean skipProjectValidation = isCheckboxParameterSet(query,
				SKIP_PROJECT_VALIDATION);
		boolean repairExternalResults = isCheckboxParameterSet(query,
				REPAIR_EXTERNAL_RESULTS);

		// Project creation is the inverse of the skip flag, so when the option is absent the
		// projects found in the backup are created.
		BackupReadingParameters backupReadingParameters = new BackupReadingParameters(
				getServiceInfo().getRootStorageSystem(),
				getServiceInfo().getSpecificationLoader(), getLogger())
				.setImportGlobalData(true)
				.setCreateProjects(!skipProjectCreation)
				.setSkipValidation(skipProjectValidation)
				.setRepairExternalResults(repairExternalResults);

		// A nonempty path takes precedence over uploaded data, and an empty string counts as no
		// path.
		if (!StringUtils.isEmpty(backupPath)) {
			importExplicitPath(backupPath, backupReadingParameters);
		} else {
			importUploadedFile(query, backupReadingParameters);
		}

		// The redirect target is the same for both import sources.
		return HttpResult.createRedirect("admin.html#users/", getServiceInfo());
	}

	/**
	 * Checks whether the parameter exists and is set, to work with the variety
	 * of supported checkbox formats.
	 */
	private static boolean isCheckboxParameterSet(HttpQuery query,
			String parameter) {
		// The literal on matches only in lower case; any other value falls through to
		// getBooleanParameter.
		return "on".equals(query.getStringParameter(parameter))
				|| query.getBooleanParameter(parameter);
	}

	/**
	 * Imports from a zip file at an explicit path
	 */
	private static void importExplicitPath(String backupPath,
			BackupReadingParameters backupReadingParameters)
			throws ServiceException, InternalServiceException {
		// try-with-resources closes the file whether the import succeeds or throws, and the reader
		// receives the markable wrapper, not the plain file stream.
		try (InputStream inputStream = new MarkableFileInputStream(
				new FileInputStream(new File(backupPath)))) {
			BackupReader.importBackupData(inputStream, backupReadingParameters);
		} catch (IOException | StorageException
				| TriggerCompilationException | ProjectConfigurationException e) {
			// All four checked failure types become one internal service error, so callers handle
			// a single exception type.
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Imports from all zip files that have been uploaded.
	 */
	private static void importUploadedFile(HttpQuery query,
			BackupReadingParameters backupReadingParameters)
			throws ServiceException, InternalServiceException {
		// Every part uploaded under the backup parameter is imported in turn, and if none was
		// uploaded nothing is imported but process still redirects.
		for (LazyMultiPartContent backup : HttpRequestUtils
				.getMultipartDataForParameterName(BACKUP_PARAMETER, query)) {
			try (InputStream inputStream = backup.asStream()) {
				BackupReader.importBackupData(inputStream,
						backupReadingParameters);
			} catch (IOException | StorageException
					| TriggerCompilationException
					| ProjectConfigurationException e) {
				// A failure ends the loop, so parts after the failing one are not imported.
				throw new InternalServiceException(e);
			}
		}
	}
}
