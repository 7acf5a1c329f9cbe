package com.melnevo.index.utils;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Helper methods to deal with projects. */
public class ProjectUtils {
	/**
	 * Resolve the alias of the given project to be used instead of the name in certain calls.
	 *
	 * @return the alias or name if the alias is not set
	 */
	public static String resolveProjectAlias(String projectName, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
		// A project name missing from the index makes getValue yield no ProjectInfo, and the
		// dereference then fails.
		String projectAlias = projectIndex.getValue(projectName).getAlias();
		// Both a null alias and an empty alias fall back to the project name.
		if (StringUtils.isEmpty(projectAlias)) {
			return projectName;
		}
		return projectAlias;
	}
}
