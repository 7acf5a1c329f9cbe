/*
 * Exports a project's configuration as a file download on GET and creates projects from uploaded
 * multipart data on POST, after checking the admin-projects permission for both. For each uploaded
 * part, the first four bytes are peeked and the stream is rewound. Content starting with the zip
 * signature goes to the backup reader, and anything else is parsed as configuration XML and handed
 * to a ProjectCreator. Both import paths work against the root storage system and specification
 * loader from the service info, and failures from the underlying import are rethrown as
 * InternalServiceException.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupReadingParameters;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for importing and exporting project configurations. Imports can either
 * be a project configuration XML or a backup file.
 */
@ASolmeRioService(id = "project-configuration-export", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for importing/exporting project configurations.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Downloads the project configuration with the name given after the slash.", returnValue = "The project configuration as a download."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Adds the uploaded project configuration or project from backup.", returnValue = "Redirects to the projects page.")
})

@AMelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Project import event")
public class ProjectConfigurationImportExportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before dispatch, so GET, POST and rejected methods all require
		// admin rights on projects.
		getPermissions().checkAdminProjects();
		switch (query.getMethod()) {
		case GET:
			return exportProjectConfiguration(query);
		case POST:
			return importProjectConfiguration(query);
		default:
			// Every method other than GET and POST, such as PUT or DELETE, is refused here.
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Takes the configuration XML or backup file from the posted multipart form and
	 * imports it.
	 */
	public HttpResult importProjectConfiguration(HttpQuery query) throws StorageException, ServiceException {
		// All parts posted under this field name are imported in order; with no such part the loop
		// does nothing and the request still redirects.
		List<LazyMultiPartContent> allData = HttpRequestUtils.getMultipartDataForParameterName("projectConfiguration",
				query);

		for (LazyMultiPartContent content : allData) {
			try (InputStream stream = content.asStream()) {
				// The read limit of 10 covers the four bytes peeked next, so reset rewinds to the
				// first byte and the importer receives the complete content, signature included.
				stream.mark(10);
				byte[] potentialZipMagicBytes = new byte[4];
				FileSystemUtils.safeRead(stream, potentialZipMagicBytes);
				stream.reset();

				// Only the zip signature selects the backup path; every other input, whatever its
				// content, takes the XML path.
				if (ByteArrayUtils.startsWithZipMagicBytes(potentialZipMagicBytes)) {
					importFromBackupFile(stream);
				} else {
					// The XML path reads the whole remaining stream into memory because the XML
					// parser takes a byte array.
					byte[] bytes = FileSystemUtils.readStreamBinary(stream);
					importFromConfigXml(bytes);
				}

			} catch (IOException e) {
				// The try-with-resources block closes the part's stream even when reading fails. A
				// failing part aborts the loop, so parts imported before it stay created and later
				// parts are skipped.
				throw new InternalServiceException("Failed to process multipart data!", e);
			}
		}

		// This is reached only after every part has been imported without an exception.
		return redirectIfInteractive(query, "project.html#projects");
	}

	private void importFromBackupFile(InputStream inputStream) throws ServiceException {
		try {
			// The backup reader receives the same root storage system and specification loader as
			// the XML path, plus this service's logger.
			BackupReader.importBackupData(inputStream, new BackupReadingParameters(
					getServiceInfo().getRootStorageSystem(), getServiceInfo().getSpecificationLoader(), getLogger()));
		} catch (IOException | StorageException | TriggerCompilationException
				| ProjectConfigurationException e) {
			throw new InternalServiceException(e);
		}
	}

	private void importFromConfigXml(byte[] bytes) throws InternalServiceException, StorageException {
		try {
			// The XML is read as a ProjectConfiguration checked against the current configuration
			// version.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(bytes,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION,
					"project configuration");

			ProjectCreator projectCreator = new ProjectCreator(getServiceInfo().getRootStorageSystem(),
					getServiceInfo().getSpecificationLoader());
			projectCreator.createProject(projectConfiguration);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// The cause's message is placed in the service error text so the reason for the failed
			// creation reaches the caller.
			throw new InternalServiceException("Error creating project: " + e.getMessage(), e);
		}
	}

	/** Serialize the current project configuration and make it downloadable. */
	public HttpResult exportProjectConfiguration(HttpQuery query) throws StorageException {
		// the query target may be of the form project.tsproject, but we are only
		// interested in the "project"
		String projectName = StringUtils.stripSuffix(query.getTarget(), ".tsproject");

		// The configuration is read from the storage partition named after the project, for
		// example the partition "demo" for the target "demo.tsproject".
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(getServiceInfo().getRootStorageSystem().getPartition(projectName));
		HttpResult result = MelnevoVersionContainer.toHttpResult(projectConfiguration,
				EProjectConfigurationVersion.CURRENT_VERSION);
		// The download is named after the project with the tsproject extension, the same suffix
		// that is stripped from request targets above.
		result.addFileDownloadHeader(projectName, "tsproject");

		return result;
	}
}
