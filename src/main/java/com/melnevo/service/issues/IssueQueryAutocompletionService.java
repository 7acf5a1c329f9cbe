/*
 * Suggests completions for a partial issue query term. process checks read permission and insists
 * on GET and on the token parameter. It then asks an IndexAutocompleter over the project's issue
 * history index for suggestions and serializes them.
 */
package com.melnevo.service.issues;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * The service that provides the autocompletion of search queries.
 */
@ASolmeRioService(id = "issue-query-ac", scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Suggests autocompletion values for queries")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description = "Returns a list of autocompletion values for queries.")
public class IssueQueryAutocompletionService extends SolmeRioServiceBase {

	/** The name of the parameter holding the query term. */
	private static final String QUERY_TERM_PARAMETER_NAME = "token";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The checks run in this order, so a caller without read rights is refused before the
		// method or the parameter is validated.
		getPermissions().checkRead();
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(QUERY_TERM_PARAMETER_NAME);

		String queryTerm = query.getStringParameter(QUERY_TERM_PARAMETER_NAME);
		IssueHistoryIndex historyIndex = openProjectIndex(IssueHistoryIndex.class, null);

		// Suggestions come from the issue history index rather than the issue index, and a new
		// autocompleter is built for each request.
		AutocompletionResult completions = new IndexAutocompleter(historyIndex, 10).getSuggestions(queryTerm);

		return serializeObjectToHttp(completions, query);
	}

}
