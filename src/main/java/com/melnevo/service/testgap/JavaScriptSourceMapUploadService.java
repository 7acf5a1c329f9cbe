/*
 * Uploads and deletes JavaScript source maps per application version. POST parses the commit given
 * in "t" and records the version against that commit. It then reads each uploaded part as a JSON
 * source map, decodes its mappings string, and stores the map under the version and the map's
 * generated file name. A warning is logged when an existing map is replaced. DELETE clears all
 * maps of a version and drops its version entry. Both methods require the external analysis import
 * permission.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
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
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for importing javascript source map files.
 * 
 */
@ASolmeRioService(id = JavaScriptSourceMapUploadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing javascript source mapping files.")
@ASolmeRioServiceMethodDocs({
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Uploads javascript source maps for an "
			+ "application version.", returnValue = "success"),
	@ASolmeRioServiceMethodDoc(method=EHttpMethod.DELETE,description="Deletes a javascript source map for an application version.",returnValue="success")
	})
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", methods = {
	                EHttpMethod.POST }, required = true),
	@ASolmeRioServiceParameterDoc(name = JavaScriptSourceMapUploadService.VERSION_PARAMETER_NAME,methods={EHttpMethod.POST,EHttpMethod.DELETE},required=true,description="Contains the application version to which the uploaded mappings belong."),
	@ASolmeRioServiceParameterDoc(name=JavaScriptSourceMapUploadService.UPLOADED_SOURCE_MAP_PARAMETER,required = true, methods = {EHttpMethod.POST }, description = "Multipart form data parameter that may"
	                + " contain any number of source mapping files to be stored in an index.")

})
public class JavaScriptSourceMapUploadService extends SolmeRioServiceBase {

	/** Name of this service. */
	public static final String SERVICE_NAME = "javascript-source-map-upload";

	/** The name of the version parameter accepted by this service */
	public static final String VERSION_PARAMETER_NAME = "version";
	
	/** Name of the multipart data parameter into which the source mappings is uploaded. */
	public static final String UPLOADED_SOURCE_MAP_PARAMETER = "file";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission is checked before dispatching, so a caller without it is rejected even
		// when the method is unsupported.
		getPermissions().checkExternalAnalysisImport();

		switch (query.getMethod()) {
		case POST:
			return processUpload(query);
		case DELETE:
			return processRemoval(query);
		default:
			// Every method other than POST and DELETE, GET included, is rejected.
			throw new MethodNotSupportedException(query);

		}

	}

	private HttpResult processRemoval(HttpQuery query) throws StorageException, BadRequestException {
		query.requireParameter(VERSION_PARAMETER_NAME);
		// Unlike the upload, removal opens both indexes without a branch or timestamp taken from
		// the request.
		JavaScriptSourceMappingIndex sourceMapIndex = openProjectIndex(JavaScriptSourceMappingIndex.class, null);
		JavaScriptSourceMapVersionIndex versionIndex = openProjectIndex(JavaScriptSourceMapVersionIndex.class, null);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		// The version's maps are cleared before its entry in the version index is removed.
		sourceMapIndex.clearApplicationVersionSourceMaps(version);
		versionIndex.removeValue(version);
		return SUCCESS;

	}
	
	private HttpResult processUpload(HttpQuery query)
			throws BadRequestException, InternalServiceException, PreconditionFailedException {
		query.requireParameter(VERSION_PARAMETER_NAME);
		// "t" holds a timestamp, optionally prefixed by a branch name and a colon, for example
		// "main:1000".
		query.requireParameter("t");

		try {
			CommitDescriptor branchCommit = parseCommit(query.getStringParameter("t"));
			// The index is opened at the branch and timestamp from "t". The coverage upload
			// service later reads it at the commit recorded for the same version.
			JavaScriptSourceMappingIndex sourceMapIndex = openProjectIndex(JavaScriptSourceMappingIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp(branchCommit.getBranchName(), branchCommit.getTimestamp()));
			List<String> sourceMaps = query.getMultiPartDataAsStrings(UPLOADED_SOURCE_MAP_PARAMETER);
			String appVersion = query.getStringParameter(VERSION_PARAMETER_NAME);
			// The version is recorded before any map is parsed. If a later map fails to
			// deserialize, the version entry and the maps stored before it stay in place.
			saveApplicationVersionTimestamp(appVersion, branchCommit);
			for (String sourceMap : sourceMaps) {
				// Each multipart part must hold one complete JSON source map.
				JavaScriptSourceMap map = JsonUtils.deserializeFromJSON(sourceMap, JavaScriptSourceMap.class);
				// Decoding here stores the decoded segments with the map, so the coverage parser
				// can read them through getDecodedMapping without decoding the mappings string
				// again.
				map.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(map.getMappings()));
				checkSourceMapOverwriting(sourceMapIndex, appVersion, map.getFile());
				// The key is the version plus the map's own "file" field. A later map with the
				// same file in the same version replaces the earlier one, including one from the
				// same request.
				sourceMapIndex.putMapping(appVersion, map.getFile(), map);
			}
		} catch (StorageException e) {
			// Any StorageException, whether from opening or from writing the indexes, is reported
			// as a failed precondition.
			throw new PreconditionFailedException("Upload failed. Probably Profiler Test Coverage is not enabled in the"
					+ " analysis configuration for project " + getServiceInfo().getProjectName() + ".", e);
		} catch (SolmeRioException e) {
			// A SolmeRioException from JSON deserialization or from decoding is reported as invalid
			// JSON.
			throw new InternalServiceException(
					"JSON deserialization of the uploaded source map(s) failed. "
					+ "Please check that they are in the correct JSON format", e);
		}

		return SUCCESS;
	}

	private void saveApplicationVersionTimestamp(String appVersion, CommitDescriptor versionCommitDescriptor) throws StorageException {
		// The version index is opened without a history option, independent of the branch and
		// timestamp from "t".
		JavaScriptSourceMapVersionIndex versionIndex = openProjectIndex(JavaScriptSourceMapVersionIndex.class, null);
		versionIndex.insertVersionTimestamp(appVersion, versionCommitDescriptor, getLogger());
	}
	
	private void checkSourceMapOverwriting(JavaScriptSourceMappingIndex sourceMapIndex,String appVersion,String fileName) throws StorageException {
		// A non-null lookup means a map already exists. This only logs a warning and never stops
		// the upload.
		boolean sourceMapAlreadyExists = sourceMapIndex.getSourceMap(appVersion, fileName) != null;
		if (sourceMapAlreadyExists) {
			getLogger().warn("An existing source map for version: " + appVersion + " and generated file: "
					+ fileName + " is being overwritten by a new upload.");

		}
	}
}
