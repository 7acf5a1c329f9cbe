/*
 * Reports analysis profiles together with the projects that use them. process stores the project
 * index and the global profile index in fields. It then lists every profile when the request
 * target is empty, or describes the single profile named by the target. The "detail" flag picks
 * DetailedAnalysisProfileInfo, which is built from the full profile, over
 * SimpleAnalysisProfileInfo, which is built from the name only. getProjectsUsingProfile scans
 * every project, skips those being deleted or reanalyzed, and reads each project's configuration
 * to compare profile names, so listing all profiles repeats that scan once per profile.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.service.AnalysisProfileInfoBase;
import com.melnevo.index.configuration.service.DetailedAnalysisProfileInfo;
import com.melnevo.index.configuration.service.SimpleAnalysisProfileInfo;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service allows to query analysis profiles and optionally all projects utilizing a certain
 * profile.
 */
@ASolmeRioService(id = "analysis-profile-infos", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows querying of analysis profiles together with their referenced projects.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "Returns a list of java type List<SimpleAnalysisProfileInfo>, "
				+ "a list of java type List<DetailedAnalysisProfileInfo>, a single  SimpleAnalysisProfileInfo "
				+ "or a single DetailedAnalysisProfileInfo.",
		description = "If the service is followed by a slash and the analysis profile name a single object is returned."
				+ " Otherwise data for all analysis profiles is returned as a list. "
				+ "If the 'detail' is supplied the service returns objects of java type DetailedAnalysisProfileInfo "
				+ "instead of SimpleAnalysisProfileInfo.")
@ASolmeRioServiceParameterDoc(
		name = "detail",
		methods = EHttpMethod.GET,
		description = "If true the service returns  objects of java type DetailedAnalysisProfileInfo instead of SimpleAnalysisProfileInfo..")
public class AnalysisProfileInfoService extends SolmeRioServiceBase {

	/**
	 * Assigned at the start of process before either handler runs; the helpers read this field
	 * rather than taking the index as a parameter.
	 */
	private ProjectIndex projectIndex;
	/**
	 * Assigned in process like projectIndex, and read by both handlers to look up profiles by
	 * name.
	 */
	private AnalysisProfileIndex analysisProfileIndex;

	/**
	 * Parameter that indicates whether detail analysis profile infos should be returned or not
	 */
	protected static final String DETAIL_PARAMETER_NAME = "detail";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is served; any other method is rejected before indexes are opened.
		query.checkMethod(EHttpMethod.GET);

		String target = query.getTarget();
		boolean shouldIncludeDetails = shouldIncludeDetails(query);
		// The project index is opened from the root storage on every request, so each response is
		// built from the index as it is at that moment.
		projectIndex = IndexUtils.openProjectIndex(getServiceInfo().getRootStorageSystem());
		analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		// An empty target means no profile name follows the service id, so every profile is
		// listed.
		if (StringUtils.isEmpty(target)) {
			return handleGetAllQuery(query, shouldIncludeDetails);
		}
		return handleGetQuery(target, query, shouldIncludeDetails);

	}

	/**
	 * Returns info about a certain analysis profile
	 */
	private HttpResult handleGetQuery(String analysisProfileName, HttpQuery query, boolean includeDetails)
			throws BadRequestException, StorageException {
		AnalysisProfile profile = analysisProfileIndex.getValue(analysisProfileName);

		// An unknown profile name is answered as a bad request.
		if (profile == null) {
			throw new BadRequestException("Profile '" + analysisProfileName + "' not found.");
		}

		List<ProjectInfo> projectUsingProfile = getProjectsUsingProfile(profile.getName());

		// Both info types go through the same serialization call, which is why the variable is
		// declared as Object.
		Object o;
		if (includeDetails) {
			o = new DetailedAnalysisProfileInfo(profile, projectUsingProfile);
		} else {
			o = new SimpleAnalysisProfileInfo(profile.getName(), projectUsingProfile);
		}

		return serializeObjectToHttp(o, query);
	}

	/**
	 * Returns info about all analysis profiles
	 */
	private HttpResult handleGetAllQuery(HttpQuery query, boolean includeDetails) throws StorageException {
		List<AnalysisProfileInfoBase> result = new ArrayList<>();

		// The full project scan runs once for each profile key. For example, 3 profiles and 10
		// usable projects mean 30 meta index reads.
		for (String profileName : analysisProfileIndex.getAllKeys()) {
			List<ProjectInfo> projectUsingProfile = getProjectsUsingProfile(profileName);
			if (includeDetails) {
				// The detailed form needs the whole profile, so the value is fetched again by key;
				// the simple form needs only the name.
				result.add(new DetailedAnalysisProfileInfo(analysisProfileIndex.getValue(profileName),
						projectUsingProfile));
			} else {
				result.add(new SimpleAnalysisProfileInfo(profileName, projectUsingProfile));
			}
		}
		return serializeObjectToHttp(result, query);
	}

	/** Indicates whether detail analysis profile infos should be returned */
	private static boolean shouldIncludeDetails(HttpQuery query) {
		return query.getBooleanParameter(DETAIL_PARAMETER_NAME);
	}

	/**
	 * Returns a list of project infos of the project using the analysis profile specified
	 *
	 * @param analysisProfileName
	 *            the name of the analysis profile
	 */
	private List<ProjectInfo> getProjectsUsingProfile(String analysisProfileName) throws StorageException {
		List<ProjectInfo> projectsUsingProfile = new ArrayList<>();
		// The entries are split into two lists of equal length, so index i links a project id to
		// its info in the loop below.
		PairList<String, ProjectInfo> projectIndexEntries = projectIndex.getAllEntries();
		List<String> projectIds = projectIndexEntries.extractFirstList();
		List<ProjectInfo> projectInfos = projectIndexEntries.extractSecondList();
		for (int i = 0; i < projectIds.size(); ++i) {
			ProjectInfo projectInfo = projectInfos.get(i);
			// Projects being deleted or reanalyzed are left out of the result even if they use the
			// profile, and their storage is never opened.
			if (projectInfo.isDeletingOrReanalyzing()) {
				// project is not usable
				continue;
			}
			// The project's own partition holds its ProjectConfiguration in the meta index.
			SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem(projectIds.get(i));
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);

			// Names must match exactly. Calling equals on the argument means a configuration with
			// a null profile name just does not match.
			if (analysisProfileName.equals(projectConfiguration.getAnalysisProfileName())) {
				projectsUsingProfile.add(projectInfo);
			}
		}
		return projectsUsingProfile;
	}

}
