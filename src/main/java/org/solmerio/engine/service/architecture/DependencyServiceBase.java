package org.solmerio.engine.service.architecture;

import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for services on the dependencies found by the architecture
 * analysis. Opens the path and type dependency indexes for the commit given
 * by the "t" parameter; the boolean parameter "types" selects type level
 * dependencies.
 */
public abstract class DependencyServiceBase extends SolmeRioServiceBase {

	/** Name of the parameter selecting type dependencies. */
	private static final String TYPES_PARAMETER = "types";

	/** Name of the store of the path dependencies. */
	private static final String DEPENDENCIES_STORE = "dependencies";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is accepted, and the method is checked before any index is opened.
		query.checkMethod(EHttpMethod.GET);
		// The same history option opens both indexes and is passed on, so subclasses can open
		// further indexes at the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// Path dependencies come from the store named "dependencies"; the type dependency index
		// below is opened without a store name.
		DependencyListIndex pathDependencyIndex = openProjectIndex(DependencyListIndex.class, DEPENDENCIES_STORE,
				historyAccessOption);
		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		return processQuery(query, pathDependencyIndex, typeDependencyIndex, historyAccessOption,
				query.getBooleanParameter(TYPES_PARAMETER));
	}

	/** Processes the query with the opened dependency indexes. */
	protected abstract HttpResult processQuery(HttpQuery query, DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption, boolean types)
			throws ServiceException, StorageException;
}
