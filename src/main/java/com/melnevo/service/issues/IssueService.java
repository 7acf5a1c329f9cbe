/*
 * Serves issues from the project's issue index. With no target after the service path it returns
 * every key in the index; otherwise it returns the value stored under the target, used as an issue
 * ID. Either result is serialized into the HTTP response.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import org.solmerio.engine.index.shared.MelnevoIssue;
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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to access issues in Melnevo
 */
@ASolmeRioService(id = "issues", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Provides access to Bug tracker issues.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Issue", description = "Returns the issue "
		+ "with the ID provided after the slash. If no issue ID is provided, returns the list of all available issue IDs.")
public class IssueService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		String issueId = query.getTarget();
		// An empty or missing target selects the listing of all keys instead of a single issue.
		if (StringUtils.isEmpty(issueId)) {
			return serializeObjectToHttp(issueIndex.getAllKeys(), query);
		}

		// The target is used as the key exactly as given; whatever getValue returns for it,
		// including for an unknown ID, is serialized as is.
		MelnevoIssue issue = issueIndex.getValue(issueId);
		return serializeObjectToHttp(issue, query);
	}
}
