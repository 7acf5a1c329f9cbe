/*
 * Moves analysis profiles into and out of the global analysis profile index over HTTP. process
 * requires admin rights on projects, opens the global index once and dispatches on the HTTP
 * method. GET exports the profile named by the request target as a versioned file download. POST
 * stores every profile uploaded under the multipart parameter "analysisProfile". Every other
 * method fails with MethodNotSupportedException.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Service to import and export analysis profiles into and from this instance. */
@ASolmeRioService(id = "analysis-profile-export", type = ESolmeRioServiceType.WEB_UI, scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for importing/exporting analysis profiles.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The analysis profile as a download.",
				description = "Downloads the analysis profile with the name given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the analysis profile page.",
				description = "Adds the uploaded analysis profile.") })
public class AnalysisProfileImportExportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Import and export both need this permission, and it is checked before the index is
		// opened.
		getPermissions().checkAdminProjects();
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		switch (query.getMethod()) {
		case GET:
			return exportAnalysisProfile(query, analysisProfileIndex);
		case POST:
			return importAnalysisProfile(query, analysisProfileIndex);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Imports the analysis profile */
	public HttpResult importAnalysisProfile(HttpQuery query, AnalysisProfileIndex analysisProfileIndex)
			throws ServiceException {
		// All parts sent under this name are collected, so one POST can import several profiles.
		// With no parts, nothing is stored and the redirect still happens.
		List<LazyMultiPartContent> profileData = HttpRequestUtils.getMultipartDataForParameterName("analysisProfile",
				query);
		// Each part is passed on as raw bytes, and createAnalysisProfile does the parsing and
		// storing. An exception on one part stops the loop, and the profiles from earlier parts
		// stay saved.
		for (LazyMultiPartContent data : profileData) {
			// save the imported analysis profile
			AnalysisProfileUtils.createAnalysisProfile(
					data.asByteArray(), analysisProfileIndex, getServiceInfo().getSpecificationLoader());
		}
		// Interactive callers are sent back to the analysis profile section of the project page.
		return redirectIfInteractive(query, "/project.html#analysis-profiles");
	}

	/** Returns an http result for downloading the analysis profile */
	public HttpResult exportAnalysisProfile(HttpQuery query, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException, ServiceException {
		// The target may carry the file extension: "Default.tsanalysisprofile" becomes "Default",
		// while a target without the extension is used as it is.
		String analysisProfileName = StringUtils.stripSuffix(query.getTarget(), ".tsanalysisprofile");
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		if (analysisProfile == null) {
			// An unknown name gives a not-found error instead of an empty download.
			throw new ServiceNotFoundException("Analysis profile '" + analysisProfileName + "' not found!");
		}
		// The profile is serialized together with EAnalysisProfileVersion.CURRENT_VERSION, so the
		// exported data is tagged with the format version it was written in.
		HttpResult result = MelnevoVersionContainer.toHttpResult(analysisProfile, EAnalysisProfileVersion.CURRENT_VERSION);
		// The download is named after the profile with the same extension that was stripped above,
		// so the exported file's name leads back to the same profile on a later GET.
		result.addFileDownloadHeader(analysisProfileName, "tsanalysisprofile");
		return result;
	}
}
