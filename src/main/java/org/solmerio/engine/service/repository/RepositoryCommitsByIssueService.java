/*
 * Serves the commits linked to an issue: the request target is looked up in the commit-issue
 * mapping index, and a missing result is turned into an empty list before it is serialized.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Returns the commits associated with a given issue. */
@ASolmeRioService(id = "repository-commit-by-issue", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the commits associated with a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "The list of commits associated with the issue specified after the slash.")
public class RepositoryCommitsByIssueService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The index is opened with a null access option and no timestamp parameter, so there is no
		// time-travel variant of this lookup.
		RepositoryCommitIssueMappingIndex index = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		// emptyIfNull turns a null result for an issue with no commits into an empty list, so
		// clients always receive a list.
		return serializeObjectToHttp(CollectionUtils.emptyIfNull(index
				.getCommitsForIssue(query.getTarget())), query);
	}
}
