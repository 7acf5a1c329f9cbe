package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** This service returns resource (directory) information. */
@ASolmeRioService(id = "dir", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the resource/directory information for a resource or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ContainerInfo or List<ContainerInfo>", description = "Returns the directory record for the resource provided after the slash."
		+ " For recursive queries, returns a list with all records of directories found in the sub-tree.")
@ASolmeRioServiceParameterDoc(name = ResourceInfoService.FOLDER_TYPE_PARAMETER, required = false, methods = { EHttpMethod.GET }, description = "This parameter specifies the type of the folder which is either '"
		+ ResourceInfoService.FOLDER_TYPE_CODE
		+ "' or '"
		+ ResourceInfoService.FOLDER_TYPE_ARCHITECTURE
		+ "' or empty. If it is empty, all folders will be returned.")
public class ResourceInfoService extends ResourceServiceBase {

	/** This parameter specifies the type of the folder. */
	public static final String FOLDER_TYPE_PARAMETER = "folder-type";

	/** This parameter value specifies filtering code folders only */
	public final static String FOLDER_TYPE_CODE = "-code-";

	/** This parameter value specifies filtering architecture folders only */
	public final static String FOLDER_TYPE_ARCHITECTURE = "-architectures-";

	/** The prefix used for the architecture folder. */
	public final static String FOLDER_PREFIX_ARCHITECTURE = "-architectures-";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException {
		// Issue metric paths are served from the global issue metric index. They must branch off
		// here because openContainerIndex throws for them.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return openIssueMetricIndex().getContainerInfoForPath(uniformPath);
		}

		ContainerIndex index = openContainerIndex(uniformPath,
				historyAccessOption);

		// The folder type is read before the branch, so both the single and the recursive result
		// apply the same filtering.
		String folderType = query.getStringParameter(FOLDER_TYPE_PARAMETER);
		if (!recursive) {
			ContainerInfo container = index.getValue(uniformPath);

			/*
			 * If both, the container and the given path are empty, the
			 * top-level root directory was queried. For the root dir, a dummy
			 * document is returned. Otherwise the index will return null.
			 */
			if (container == null && StringUtils.isEmpty(uniformPath)) {
				// The root has no stored record, so an empty container stands in for it. Any other
				// missing path returns null.
				container = new ContainerInfo("");
			} else if (container == null) {
				return null;
			}

			removeChildrenOfOtherFolderTypes(container, folderType);
			return container;
		}

		// A recursive query returns every container whose path starts with uniformPath, including
		// uniformPath itself.
		List<ContainerInfo> containerList = index
				.getEntriesStartingWith(uniformPath).extractSecondList();
		removeChildrenOfOtherFolderTypes(containerList, folderType);
		return containerList;
	}

	/**
	 * Removes files (children) of other folder types if a folder-type is
	 * specified. For this, the files in the container that start with the
	 * architecture prefix are deleted.
	 */
	private static void removeChildrenOfOtherFolderTypes(
			List<ContainerInfo> containerList, String folderType) {
		for (ContainerInfo container : containerList) {
			removeChildrenOfOtherFolderTypes(container, folderType);
		}
	}

	/**
	 * Removes files (children) of other folder types if a folder-type is
	 * specified. For this, the files in the container that start with the
	 * architecture prefix are deleted.
	 */
	private static void removeChildrenOfOtherFolderTypes(
			ContainerInfo container, String folderType) {
		// A null or empty folder type leaves the children untouched.
		if (StringUtils.isEmpty(folderType)) {
			return;
		}

		// Only the code folder type removes anything. The architecture value, or any other
		// non-empty value, currently keeps all children.
		boolean filterArchitecturePaths = FOLDER_TYPE_CODE.equals(folderType);
		// The loop walks a copy of the children because deleteChild changes the container's child
		// collection while it is being iterated.
		for (String childPath : new ArrayList<String>(container.getChildren())) {
			boolean isArchitecturePath = childPath
					.startsWith(ResourceInfoService.FOLDER_PREFIX_ARCHITECTURE);

			if (isArchitecturePath && filterArchitecturePaths) {
				container.deleteChild(childPath);
			}
		}
	}
}
