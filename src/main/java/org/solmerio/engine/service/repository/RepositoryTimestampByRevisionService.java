/*
 * Maps a revision string, taken unchanged from the request target, to the commits that carry it in
 * the project's revision index and returns them serialized. process fetches the commit/string
 * pairs and hands them to extractResults, which keeps only the commit of each pair, so one
 * revision can yield several commits.
 */
package org.solmerio.engine.service.repository;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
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
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns the timestamps for a given revision. Note that as a revision can occur
 * in multiple repositories, more than one timestamp may be returned.
 */
@ASolmeRioService(id = "repository-timestamp-by-revision", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the commits for a given revision. "
		+ "As a revision can occur in multiple repositories, more than one timestamp may be returned.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "Returns the commits for the revision after the slash.")
public class RepositoryTimestampByRevisionService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		RepositoryRevisionIndex index = openProjectIndex(RepositoryRevisionIndex.class, null);

		// The string half of each pair is dropped; extractResults is public and static, so it can
		// be reused on any such pair list without an index.
		return serializeObjectToHttp(extractResults(index.getCommits(query.getTarget())), query);
	}

	/** Extracts result data from query results */
	public static List<CommitDescriptor> extractResults(PairList<CommitDescriptor, String> commits) {
		// only the commits are kept
		return commits.extractFirstList();
	}
}
