/*
 * Handles two requests, both after an import permission check. POST uploads .NET symbol files for
 * a program version, and DELETE removes a program version. A POST requires the version and t
 * parameters and records the version with the timestamp from t in the version index. It builds a
 * default-branch commit from the timestamp the index returns, copies each uploaded file part into
 * a self-deleting temp directory, and passes all the files to MethodMappingUtils, which extracts
 * the method mappings and stores them in the project storage. A DELETE removes only the version
 * entry from the version index.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.MethodMappingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.SelfDeletingTempDirectory;

/**
 * Service for importing method mapping information from PDB or MDB files.
 */
@ASolmeRioService(id = DotNetDebugInfoUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing method mapping information from PDB or MDB files.")
@ASolmeRioServiceMethodDocs({
		// The two method docs match the only HTTP methods that process dispatches. Parameter t and
		// the file parameter are documented for POST only.
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Uploads PDB or MDB files for analysis.", returnValue = "success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Deletes a program version.", returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", methods = EHttpMethod.POST, required = true),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.VERSION_PARAMETER_NAME, methods = { EHttpMethod.POST, EHttpMethod.DELETE }, required = true, description = "Contains the program version to which the uploaded mappings belong."),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.UPLOADED_FILE_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "Multipart form data parameter that may contain any number of symbol files of the specified type to be analyzed for method mappings") })
public class DotNetDebugInfoUploadService extends SolmeRioServiceBase {

	/** Service name */
	public static final String SERVICE_NAME = "dotnet-debug-info-upload";

	/** Name of the version parameter */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** Name of the file parameter */
	public static final String UPLOADED_FILE_PARAMETER_NAME = "file";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check covers both POST and DELETE, because it runs before the dispatch.
		getPermissions().checkExternalAnalysisImport();

		switch (query.getMethod()) {
		case POST:
			return processUpload(query);
		case DELETE:
			return processRemoval(query);
		default:
			// Any method other than POST or DELETE is rejected without touching an index.
			throw new MethodNotSupportedException(query);
		}
	}

	/** Process a deletion query. */
	private HttpResult processRemoval(HttpQuery query) throws StorageException, BadRequestException {
		// The version must be present before the index is opened or the parameter is read.
		query.requireParameter(VERSION_PARAMETER_NAME);

		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);

		// Only the entry from version to timestamp is removed here. No mapping index is opened on
		// this path.
		versionIndex.removeValue(version);

		return SUCCESS;
	}

	/** Process an upload query. */
	private HttpResult processUpload(HttpQuery query) throws BadRequestException, StorageException, InternalServiceException {
		query.requireParameter(VERSION_PARAMETER_NAME);
		query.requireParameter("t");

		// The timestamp that the version index returns, not necessarily the one parsed from t, is
		// used for the mapping commit, so the mappings are keyed to whatever timestamp the index
		// holds for this version.
		long timestamp = storeProgramVersion(query);
		// The commit is always built on the default branch, which matches the branch check in
		// storeProgramVersion.
		CommitDescriptor defaultBranchCommit = new CommitDescriptor(getDefaultBranchName(), timestamp);

		try {
			// An IOException from writing the temp files is wrapped as an internal service error.
			collectMappings(query, UPLOADED_FILE_PARAMETER_NAME, defaultBranchCommit);
		} catch (IOException e) {
			throw new InternalServiceException("Unable to collect mappings of the uploaded symbol files", e);
		}
		return SUCCESS;
	}

	/**
	 * Stores the program version with the given commit timestamp in the version
	 * index.
	 */
	private long storeProgramVersion(HttpQuery query) throws StorageException, BadRequestException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);

		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		CommitDescriptor newCommit = parseCommit(query.getStringParameter("t"));
		// The branch parsed from t must equal the default branch, otherwise the assertion fails
		// before the version index is written.
		CCSMAssert.isTrue(newCommit.getBranchName().equals(getDefaultBranchName()), "Currently only the main branch is supported.");
		return versionIndex.setTimestampForVersionUnlessItExists(version, newCommit.getTimestamp(), getLogger());
	}

	/**
	 * Collects all mappings of files uploaded as a multi-part file with the
	 * given parameter name and stores them to the mapping index.
	 */
	private void collectMappings(HttpQuery query, String parameterName, CommitDescriptor commit)
			throws IOException, StorageException, InternalServiceException {
		// The temp directory and the copied files exist only inside this try-with-resources block,
		// so mapping extraction must run inside it, before the directory deletes itself.
		try (SelfDeletingTempDirectory directory = new SelfDeletingTempDirectory(
				DotNetDebugInfoUploadService.class.getSimpleName())) {

			File tempDirectory = directory.getDirectory();
			List<File> symbolFiles = new ArrayList<>();
			for (LazyMultiPartContent part : query.getMultiPartData(parameterName)) {
				// only the base name is used so that the file stays inside the temp directory
				File tempFile = new File(tempDirectory, new File(part.getFilename()).getName());
				// Each part's input and output streams are closed before the next part is copied,
				// so every file is complete when extraction starts.
				try (InputStream in = part.asStream();
					FileOutputStream out = new FileOutputStream(tempFile)) {
					FileSystemUtils.copy(in, out);
				}
				symbolFiles.add(tempFile);
			}
			// Extraction runs once, over the full list of copied files, after all parts are
			// written.
			MethodMappingUtils.extractAndStoreMethodMappings(commit, symbolFiles, getProjectStorageSystem(), getLogger());
		}
	}
}
