package org.solmerio.engine.service.resource;

import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This provides a {@link ContainerInfo} combined for all projects of a given
 * path. This is used for the file tree explorer.
 */
@ASolmeRioService(id = "all-projects-directories", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Return global directory info by searching in all project")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "global ContainerInfo", description = "Returns global container info by merging project ContainerInfo")
public class GlobalResourceContainerInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// Removing the trailing slash makes "a/b/" and "a/b" address the same container key before
		// any parent paths are derived.
		String pathOfParentDirectory = StringUtils
				.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		ContainerInfo resultContainerInfo = getMergedContainerInfoOfAllProjects(
				pathOfParentDirectory);

		// This walks up to the nearest ancestor that has content in at least one project. For
		// example, an empty "src/x/y" is retried as "src/x", then "src". The loop always ends once
		// the path is empty, even if the result is still empty.
		while (!pathOfParentDirectory.isEmpty() && resultContainerInfo.isEmpty()) {
			pathOfParentDirectory = UniformPathUtils
					.getParentPath(pathOfParentDirectory);
			resultContainerInfo = getMergedContainerInfoOfAllProjects(
					pathOfParentDirectory);
		}

		return serializeObjectToHttp(resultContainerInfo, query);
	}

	/**
	 * Returns the HistoryAccessOption for reading the content of the specified
	 * projectStorageSystem at its head revision.
	 */
	private static HistoryAccessOption getHistoryAccessOptionForProjectAtHead(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Container data is always read at the head of each project's default branch, whatever
		// branch the request might imply.
		String defaultBranchName = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null)
						.getDefaultBranchName();
		return HistoryAccessOption.readHead(defaultBranchName);
	}

	/**
	 * Returns combined the {@link ContainerInfo} for the given path for all
	 * projects.
	 * 
	 * @param uniformPath
	 *            the uniform path to return the container info for merged
	 *            across all projects
	 */
	private ContainerInfo getMergedContainerInfoOfAllProjects(
			String uniformPath) throws StorageException {
		PartitionedStorageSystem rootStorage = getServiceInfo()
				.getRootStorageSystem();
		ContainerInfo resultContainerInfo = new ContainerInfo(uniformPath);

		// Each visible project is merged in turn. With no visible projects, the result is an empty
		// ContainerInfo for the path.
		for (String projectName : getVisibleProjects(false, true)) {
			mergeContainerInfoOfCurrentProjectIntoResult(uniformPath,
					rootStorage, resultContainerInfo, projectName);
		}
		return resultContainerInfo;
	}

	/**
	 * Merges the ContainerInfo object for the given uniformPath in the given
	 * project into the ContainerInfo for the same uniformPath to be outputted
	 * by this service.
	 */
	private static void mergeContainerInfoOfCurrentProjectIntoResult(
			String uniformPath, PartitionedStorageSystem rootStorage,
			ContainerInfo resultContainerInfo, String projectName)
					throws StorageException {

		ContainerInfo projectContainerInfo = getContainerInfoOfProject(
				rootStorage, projectName, uniformPath, uniformPath);
		mergeContainerInfo(projectContainerInfo, resultContainerInfo);

		// project may not contain resource artifacts, but still provide non-code
		// artifacts
		if (StringUtils.isEmpty(uniformPath)) {
			// The empty path is looked up in the container index selected by "-non-code-", while
			// the key stays the root path.
			ContainerInfo nonCodeProjectContainerInfo = getContainerInfoOfProject(
					rootStorage, projectName, "", "-non-code-");
			mergeContainerInfo(nonCodeProjectContainerInfo, resultContainerInfo);
		}
	}

	/**
	 * Returns the ContainerInfo for the given path for a given project
	 */
	private static ContainerInfo getContainerInfoOfProject(
			PartitionedStorageSystem rootStorage, String projectName,
			String uniformPath, String uniformPathForContainerSelection)
					throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils
				.openProjectStorageSystem(rootStorage, projectName);
		HistoryAccessOption historyAccessOption = getHistoryAccessOptionForProjectAtHead(
				projectStorageSystem);
		// Issue metric paths are answered by the IssueMetricIndex, and the head history option is
		// not applied to them.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return projectStorageSystem
					.openProjectIndex(IssueMetricIndex.class, null)
							.getContainerInfoForPath(uniformPath);
		}
		// The second path only selects which container index is opened, and the first is the key
		// inside it. The lookup may return null when the project lacks the path.
		return ResourceServiceBase.openContainerIndex(
				uniformPathForContainerSelection, projectStorageSystem,
				historyAccessOption).getValue(uniformPath);
	}

	/**
	 * Merges the ContainerInfo projectContainerInfo of the current project into
	 * the ContainerInfo resultContainerInfo.
	 */
	private static void mergeContainerInfo(ContainerInfo projectContainerInfo,
			ContainerInfo resultContainerInfo) {
		// A project with no entry for this path contributes nothing, and the result is left
		// unchanged.
		if (projectContainerInfo == null) {
			return;
		}
		Set<String> resultContainerInfoChildren = resultContainerInfo
				.getChildren();
		for (String projectChildEntry : projectContainerInfo.getChildren()) {
			mergeContainerInfoEntry(projectChildEntry, projectContainerInfo,
					resultContainerInfoChildren, resultContainerInfo);
		}
	}

	/**
	 * Merges the projectChildEntry into the ContainerInfo resultContainerInfo.
	 * If projectChildEntry already exists for resultContainerInfo, then it is marked
	 * as a container to indicate that sub-resources for the projectChildEntry are available
	 * in another project.
	 */
	private static void mergeContainerInfoEntry(String projectChildEntry,
			ContainerInfo projectContainerInfo,
			Set<String> resultContainerInfoChildren,
			ContainerInfo resultContainerInfo) {
		// By default the project's hash overwrites any hash already stored for this child.
		String projectChildEntryHash = projectContainerInfo
				.getHash(projectChildEntry);
		// A child seen in more than one project becomes a container if either side already is one,
		// so it stays expandable. For example, "lib" as a container in one project and a file in
		// another merges to "container:". Two plain files with the same name keep the hash of the
		// later project.
		if (resultContainerInfoChildren.contains(projectChildEntry) && (
				resultContainerInfo.childIsAContainer(projectChildEntry)
						|| projectChildEntryHash
								.startsWith("container:"))) {
			projectChildEntryHash = "container:";
		}
		resultContainerInfo.insertOrUpdateChildElementWithHash(
				projectChildEntry, projectChildEntryHash);
	}
}
