/*
 * Returns the resource type of a path, or a map from each child name to its type when the children
 * flag is set. Issue metric paths are answered by the issue metric index; all other paths use the
 * container index for the query's history option. When a single-type lookup yields UNKNOWN under
 * any history option other than the default branch head, the lookup is repeated at that head. For
 * child maps, container children are typed by following the relative path encoded in their hash,
 * and other children are typed as FILE.
 */
package org.solmerio.engine.service.resource;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.resource.utils.ResourceUtils;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This service returns resource type for:
 * <ul>
 * <li> a resource</li>
 * <li> or a resource sub-tree</li>
 * </ul>
 */
@ASolmeRioServiceDoc(description = "Returns the type of a resource.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String|Map<String, String>", description = "Returns the type of the uniform path given after the slash as an EResourceType or the types of the children of the uniform path.")
@ASolmeRioServiceParameterDoc(name = ResourceTypeService.CHILDREN_PARAMETER, required = false, methods = { EHttpMethod.GET }, description = "If this parameter is true, the type of all children of the given uniform path is returned instead. "
		+ "For children that are containers, this will be the type of their deepestRelativePathWithMoreThanOneChild.")
public class ResourceTypeService extends ResourceServiceBase {

	/**
	 * Parameter indicating that types of children should be returned instead
	 */
	public static final String CHILDREN_PARAMETER = "children";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException {
		// Read before the path branch so that issue metric paths and ordinary paths both honor the
		// flag.
		boolean fetchChildTypes = query.getBooleanParameter(CHILDREN_PARAMETER);

		// This check must precede openContainerIndex, which throws a StorageException for issue
		// metric paths.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			if (fetchChildTypes) {
				return openIssueMetricIndex()
						.getChildResourceTypesForPath(uniformPath);
			}

			return openIssueMetricIndex().getResourceTypeForPath(uniformPath);
		}

		ContainerIndex index = openContainerIndex(uniformPath,
				historyAccessOption);

		if (fetchChildTypes) {
			return getChildTypes(uniformPath, index);
		}

		EResourceType resourceType = ResourceUtils.getResourceType(uniformPath,
				index);

		// unless the specified index points to the default branch (HEAD), try
		// again but this time using the default branch if the former request
		// yielded no result
		HistoryAccessOption defaultBranchHead = readDefaultBranchHead();
		// The retry happens only for UNKNOWN on another branch or time; its result is returned as
		// is, even if it is also UNKNOWN. A path that exists only on the default branch, queried
		// at a feature branch timestamp, first yields UNKNOWN and then the head's type.
		if (resourceType == EResourceType.UNKNOWN
				&& !historyAccessOption.equals(defaultBranchHead)) {
			ContainerIndex latestIndex = openContainerIndex(uniformPath,
					defaultBranchHead);
			return ResourceUtils.getResourceType(uniformPath, latestIndex);
		}

		return resourceType;
	}

	/** This returns the types of the children of the given uniform path. */
	private static Map<String, EResourceType> getChildTypes(String uniformPath,
			ContainerIndex index) throws StorageException {
		ContainerInfo parentInfo = index.getValue(uniformPath);
		// A parent that is missing from the index gives an empty map, not null.
		if (parentInfo == null) {
			return CollectionUtils.emptyMap();
		}

		Map<String, EResourceType> childTypes = new HashMap<String, EResourceType>();
		for (String childName : parentInfo.getChildren()) {
			if (parentInfo.childIsAContainer(childName)) {
				String hash = parentInfo.getHash(childName);
				// This assumes a container child's hash starts with "container:" and drops that
				// prefix; for child "x" with hash "container:a/b", the type is looked up at the
				// concatenation of "x" and "a/b".
				String deepestRelativePathWithMoreThanOneChild = hash
						.substring("container:".length());
				String cleanDeepChildPath = UniformPathUtils.concatenate(
						childName, deepestRelativePathWithMoreThanOneChild);
				EResourceType childType = ResourceUtils.getResourceType(
						cleanDeepChildPath, index);
				childTypes.put(childName, childType);
			} else {
				// Non-container children are typed as FILE without an index lookup.
				childTypes.put(childName, EResourceType.FILE);
			}
		}
		return childTypes;
	}
}
