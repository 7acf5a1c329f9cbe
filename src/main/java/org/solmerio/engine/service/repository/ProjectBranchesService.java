/*
 * Serves the project's branch list over GET. process only checks the method and then delegates to
 * the public static getBranchesInfo, which needs nothing but an IStorageInfo and so can be called
 * outside a request. That method reads the repository status from the project change index and
 * pairs the main branch name with the branch names sorted by NumbersAwareStringComparator.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/** Returns the branches of the given project. */
@ASolmeRioService(id = "branches", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Java type BranchesInfo", description = "Returns the branches of the given project.")
public class ProjectBranchesService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// The method is checked before any index is opened, so a request with another method is
		// rejected without touching storage.
		query.checkMethod(EHttpMethod.GET);
		// The service's own info is passed in, so the HTTP path and any other caller of
		// getBranchesInfo read the same index.
		return serializeObjectToHttp(getBranchesInfo(getServiceInfo()), query);
	}

	/**
	 * Returns the branch information from the project change index, with the
	 * branch names sorted.
	 */
	public static BranchesInfo getBranchesInfo(IStorageInfo storageInfo)
			throws StorageException {
		// The index is reached through the storage info's project storage system rather than the
		// service base, because a static method has no service instance to use.
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = storageInfo
				.getProjectStorageSystem().openProjectIndex(
						ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// The main branch name is passed on as read and is not removed from the sorted list of
		// branch names.
		return new BranchesInfo(repositoryStatus.getMainBranchName(),
				CollectionUtils.sort(repositoryStatus.getBranchNames(),
						NumbersAwareStringComparator.INSTANCE));
	}
}
