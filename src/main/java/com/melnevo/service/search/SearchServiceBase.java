package com.melnevo.service.search;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class consists of the basic features for a search service. It reads the
 * searched project scope before delegating to the concrete search query
 * processing. Furthermore, it provides some basic enums and constants for
 * search-related parameters.
 */
public abstract class SearchServiceBase extends SolmeRioServiceBase {

	/** The parameter name of a restricted search scope */
	public static final String PROJECT_PARAMETER_NAME = "project";

	/** The parameter name of the search query */
	public static final String QUERY_PARAMETER_NAME = "query";

	/** The parameter name of the page to be displayed */
	public static final String PAGE_PARAMETER_NAME = "page";

	/** The parameter name of the rest parameter for sources */
	public static final String SOURCE_PARAMETER_NAME = "source";

	/** The local name of the searched project */
	private String searchedProject = null;

	/** Defines the different options for sources/query types */
	protected enum EQueryType {
		/** Source code */
		CODE("code"),
		/** Issue tracker */
		ISSUES("issues"),
		/** Commits */
		COMMITS("commits");

		/** Query type ID */
		private String id;

		/* private c'tor. */
		private EQueryType(String id) {
			this.id = id;
		}

		/**
		 * Return the enum value for the given id or <code>null</code> if there
		 * is none.
		 */
		public static EQueryType getForID(String id) {
			for (EQueryType b : values()) {
				// Matching is exact and case sensitive; a null id finds nothing.
				if (b.id.equals(id)) {
					return b;
				}
			}
			return null;
		}
	}

	/** Returns true if the search is project independent */
	private boolean isGlobalSearch() {
		// A missing or empty project parameter means a search across all visible projects.
		return StringUtils.isEmpty(searchedProject);
	}

	/**
	 * Returns all projects matching the searched project scope that are visible
	 * to the current user. For a restricted search, read access to the searched
	 * project is checked.
	 */
	protected List<String> getVisibleSearchedProjects() throws StorageException, ServiceException {
		// Global searches are limited to projects the user may see; restricted ones check read
		// access and fail otherwise.
		if (isGlobalSearch()) {
			return getVisibleProjects(true);
		}
		getPermissions().checkReadInProject(searchedProject);
		return Arrays.asList(searchedProject);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// This must be stored before processSearchQuery, since subclasses read it through
		// getVisibleSearchedProjects.
		searchedProject = query.getStringParameter(PROJECT_PARAMETER_NAME);

		return processSearchQuery(query);
	}

	/** Process a specialised query only defined in the subclasses. */
	protected abstract HttpResult processSearchQuery(HttpQuery query) throws ServiceException, StorageException;
}
