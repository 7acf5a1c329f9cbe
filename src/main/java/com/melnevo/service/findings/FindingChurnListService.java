/*
 * Handles a read request by returning one commit's finding churn list, which is the findings added
 * and deleted. The commit is parsed from the URL target. Its entry is then looked up in
 * FindingChurnListIndex and serialized into the HTTP result.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.FindingChurnListIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Because the id ends with a slash, the text after it in the URL becomes the query target that
 * process reads as a commit.
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "finding-churn-list/")
@ASolmeRioServiceDoc(description = "Provides the findings churn (i.e. the list of added and "
		+ "deleted findings) for a given timestamp.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingChurnList", description = "Returns the findings churn for "
		+ "the timestamp specified after the slash in the URL.")
/**
 * Provides serialized finding churn lists.
 */
public class FindingChurnListService extends SolmeRioServiceBase {

	/** Returns the finding churn list for the commit given as target. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The read check comes first, so the index is not opened for a caller without read
		// permission.
		getPermissions().checkRead();
		FindingChurnListIndex index = openProjectIndex(FindingChurnListIndex.class, null);
		// Whatever getEntry returns for the parsed commit is serialized directly, with no further
		// check in this class.
		return serializeObjectToHttp(index.getEntry(parseCommit(query.getTarget())), query);
	}

}
