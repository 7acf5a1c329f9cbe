/*
 * Answers a request that takes a file path from an editor and finds which stored project paths it
 * can be mapped to. process checks the file parameter and keeps the optional branch in the
 * branchName field. It then picks the candidate projects: the one named project, if it resolves to
 * a visible project, or else every visible project. For each candidate, searchMappingsForProject
 * opens that project's path lookup index, read at the head of the requested or default branch.
 * Each matching stored path becomes a ProjectMapping that holds the differing prefixes on both
 * sides, and the mappings from all projects are joined and serialized as an array.
 */
package org.solmerio.engine.service.ide;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps a project based on a provided path.
 */
@ASolmeRioService(id = "project-mapping", type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Automatically figures out which project a file belongs to and returns appropriate mappings.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ProjectMapping>", description = "Returns the project mappings to which the path could be mapped.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "file", required = true, description = "Contains the (non-empty) path to the file that should be mapped."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "project", required = false, description = "Optional project name, in case the project is already known and only a mapping is needed."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "branch", required = false, description = "Optional branch name, will use the default branch if not specified.") })
public class AutoProjectMappingService extends SolmeRioServiceBase {

	/** Parameter for project name. */
	protected final static String PROJECT_PARAMETER = "project";

	/** Parameter for the file to map. */
	protected final static String FILE_PARAMETER = "file";

	/** Parameter for the branch name. */
	protected final static String BRANCH_PARAMETER = "branch";

	/** The name of the branch. */
	private String branchName;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String file = query.getStringParameter(FILE_PARAMETER);
		if (StringUtils.isEmpty(file)) {
			// A missing or empty file parameter is rejected before any index is opened.
			throw new InternalServiceException("Parameter 'file' may not be empty.");
		}

		// Kept in the field so that getBranchName, reached through openPathLookupIndex, can see
		// it, so it must be set before the project loop runs.
		branchName = query.getStringParameter(BRANCH_PARAMETER);

		List<String> projects = new ArrayList<>();
		String projectParameter = query.getStringParameter(PROJECT_PARAMETER);
		if (projectParameter != null) {
			List<String> visibleProjects = getVisibleProjects(false);
			// The given name may be an alias, so it is resolved to the project id before the
			// visibility check. A name that is not visible leaves the list empty, and the response
			// is then an empty array rather than an error.
			String projectId = openGlobalIndex(ProjectIndex.class, null).resolveAlias(projectParameter);
			if (visibleProjects.contains(projectId)) {
				// The name is added as given, because openPathLookupIndex resolves the alias
				// again.
				projects.add(projectParameter);
			}
		} else {
			projects = getVisibleProjects(false);
		}

		List<ProjectMapping> projectMappings = new ArrayList<>();

		for (String project : projects) {
			projectMappings.addAll(searchMappingsForProject(file, project));
		}

		return serializeObjectToHttp(CollectionUtils.toArray(projectMappings, ProjectMapping.class), query);
	}

	/**
	 * Searches for a suitable mapping for a single project. May return more than
	 * one possible mappings in case different path areas of the project contain
	 * the same end part.
	 */
	private List<ProjectMapping> searchMappingsForProject(String file, String project) throws StorageException {
		PathLookupIndex lookup = openPathLookupIndex(project);
		// The first part of the pair is the path suffix the file shares with the stored paths, and
		// the second is the list of stored paths ending in it. Each candidate yields one mapping,
		// and no candidates yields none.
		Pair<String, List<String>> paths = lookup.lookupPath(file);

		List<ProjectMapping> projectMappings = new ArrayList<>();

		String matchedCommonSuffix = paths.getFirst();
		for (String pathCandidate : paths.getSecond()) {
			String from = StringUtils.stripSuffix(file, matchedCommonSuffix);
			// Example: for file C:/work/src/a/B.java, suffix src/a/B.java and candidate
			// core/src/a/B.java, stripping gives from C:/work/ and to core/.
			String to = StringUtils.stripSuffix(pathCandidate, matchedCommonSuffix);
			ProjectMapping mapping = new ProjectMapping(pathCandidate, project, from, to);
			projectMappings.add(mapping);
		}

		return projectMappings;
	}

	/**
	 * Returns the branchName to use if given by user or the default branch
	 * otherwise. Can be null if the project has no default branch and no
	 * branchName specified by user.
	 */
	private String getBranchName(SchemaAwareStorageSystem partition) throws StorageException {
		// An empty branch parameter is treated like an absent one.
		if (!StringUtils.isEmpty(branchName)) {
			return branchName;
		}

		return partition.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/** Opens the path lookup index for the given project. */
	private PathLookupIndex openPathLookupIndex(String project) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// The partition is chosen by the resolved project id, so an alias and its id reach the
		// same storage.
		SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystem().getPartition(projectIndex.resolveAlias(project)));

		String branchName = getBranchName(projectPartition);
		// With no branch name at all, the index is read at the unbranched head.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHeadUnbranched();
		if (!StringUtils.isEmpty(branchName)) {
			historyAccessOption = HistoryAccessOption.readHead(branchName);
		}

		return projectPartition.openProjectIndex(PathLookupIndex.class, historyAccessOption);
	}

}
