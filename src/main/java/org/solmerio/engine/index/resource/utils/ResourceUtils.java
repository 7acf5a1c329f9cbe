/*
 * Classifies a uniform path as container, file or unknown by consulting the container index entry
 * of its parent. isFile builds on getResourceType, and both pass on storage failures from the
 * index lookup.
 */
package org.solmerio.engine.index.resource.utils;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Resource specific utils.
 */
public class ResourceUtils {

	/** Looks up resourceType for given uniformPath */
	public static EResourceType getResourceType(String uniformPath, ContainerIndex containerIndex)
			throws StorageException {
		String cleanPath = UniformPathUtils.cleanPath(uniformPath);
		// The cleaned root path, whether the separator or empty, has no parent to consult.
		if (cleanPath.equals(UniformPathUtils.SEPARATOR) || cleanPath.isEmpty()) {
			// root is always a container
			return EResourceType.CONTAINER;
		}

		String parentPath = UniformPathUtils.getParentPath(uniformPath);
		ContainerInfo parentIndex = containerIndex.getValue(parentPath);
		// If the parent has no entry, or its entry holds no hash for this child, the path is not
		// indexed.
		if (parentIndex == null || parentIndex.getHash(uniformPath) == null) {
			return EResourceType.UNKNOWN;
		}

		return parentIndex.childIsAContainer(uniformPath) ? EResourceType.CONTAINER : EResourceType.FILE;
	}

	/** Whether a given uniform path corresponds to a file. */
	public static boolean isFile(ContainerIndex containerIndex, String uniformPath) throws StorageException {
		return getResourceType(uniformPath, containerIndex) == EResourceType.FILE;
	}
}
