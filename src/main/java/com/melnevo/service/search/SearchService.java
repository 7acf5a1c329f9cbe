package com.melnevo.service.search;

import com.melnevo.index.search.CommitMessageAnalyzer;
import com.melnevo.index.search.SourceCodeAnalyzer;
import com.melnevo.index.search.store.CodeSearchIndex;
import com.melnevo.service.search.result.ErrorSearchHit;
import com.melnevo.service.search.result.LuceneCodeSearchHit;
import com.melnevo.service.search.result.LuceneCommitSearchHit;
import com.melnevo.service.search.result.LuceneIssueSearchHit;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.service.search.result.SearchResult;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.Version;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for searching to the index. Based on the specified query and source,
 * the requested index is searched and the results are returned.
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.GLOBAL, id = "code-search")
@ASolmeRioServiceDoc(description = "Provides the possibility to search the indexed code base.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Results", description = "Return the results for the given query (single object of type SearchResultContainer)")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = SearchServiceBase.QUERY_PARAMETER_NAME, required = true, methods = EHttpMethod.GET, description = "The query string."),
		@ASolmeRioServiceParameterDoc(name = SearchServiceBase.PROJECT_PARAMETER_NAME, required = false, description = "The project the search should be restricted to."),
		@ASolmeRioServiceParameterDoc(name = SearchServiceBase.PAGE_PARAMETER_NAME, required = false, methods = EHttpMethod.GET, description = "Which page of the search results to return"),
		@ASolmeRioServiceParameterDoc(name = SearchServiceBase.SOURCE_PARAMETER_NAME, required = false, methods = EHttpMethod.GET, description = "In which sources to search. "
				+ "Can be applied multiple times. " + "Possible values: " + "code, issues, commits.") })
public class SearchService extends SearchServiceBase {

	/** Number of hits as reported by Lucene */
	private int numberOfHits = 0;

	/** Search hits processed by this class */
	private final List<SearchHitBase> searchHits = new ArrayList<SearchHitBase>();

	/** The page of results to return */
	private int currentPage = 1;

	/** The maximum page number available */
	private int maxPage = 1;

	/** The number of results to return per page */
	private static final int RESULTS_PER_PAGE = 10;

	/** {@inheritDoc} */
	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws StorageException, ServiceException,
			ServiceNotFoundException {
		// Results, counters and page state are kept in instance fields, so one instance must serve
		// only one query.
		return serializeObjectToHttp(createSearchResult(query), query);
	}

	/**
	 * Create a search result from a http query.
	 *
	 * Note that this method is package-visible so that it is testable easily.
	 */
	/* package */SearchResultContainer createSearchResult(HttpQuery query) throws BadRequestException,
			StorageException, ServiceException {
		String searchQuery = query.getStringParameter(QUERY_PARAMETER_NAME);
		// An empty query returns an empty container with page 0 instead of running a search.
		if (StringUtils.isEmpty(searchQuery)) {
			return new SearchResultContainer(CollectionUtils.<SearchResult> emptyList(), 0, 0, 0);
		}

		// The page must be set before searching because each project fetch size depends on it.
		setCurrentPage(query);

		// Readers are pushed here while searching and closed once the results are built.
		Stack<Closeable> closeStack = new Stack<Closeable>();
		try {
			try {
				for (EQueryType queryType : getSources(query)) {
					Query luceneQuery = parseLuceneQuery(searchQuery, queryType);
					if (luceneQuery != null) {
						fillLuceneSearchHits(luceneQuery, queryType, closeStack);
					}
				}
			} catch (ParseException e) {
				// A parse error replaces all results with a single error hit; earlier source hits
				// remain in the list too. The 1000 score is meant to rank it first after sorting.
				numberOfHits = 1;
				searchHits.add(new ErrorSearchHit("Parsing of query failed!", e, 1000d));
			}

			// Hits from all projects and sources are merged and sorted together, so page boundaries
			// span projects.
			Collections.sort(searchHits);
			// At least one page even with no hits; for example 25 hits give ceil(2.5) = 3 pages.
			maxPage = Math.max(1, (int) Math.ceil(numberOfHits / (double) RESULTS_PER_PAGE));
			// A page beyond the last is clamped to the last one, which is why projects fetched enough
			// hits to reach past the requested page.
			currentPage = Math.min(currentPage, maxPage);

			List<SearchResult> searchResults = new ArrayList<SearchResult>();
			for (int i = 0; i < RESULTS_PER_PAGE; ++i) {
				// Page 2 covers indices 10 through 19; indices beyond the collected hits are skipped,
				// so the last page can be short.
				int index = i + (currentPage - 1) * RESULTS_PER_PAGE;
				if (index < searchHits.size()) {
					searchResults.add(searchHits.get(index).createSearchResult());
				}
			}
			return new SearchResultContainer(searchResults, numberOfHits, currentPage, maxPage);
		} finally {
			IOUtils.closeWhileHandlingException(closeStack);
		}
	}

	/** Set the current page of results determined from the query */
	private void setCurrentPage(HttpQuery query) throws BadRequestException {
		// A missing page parameter gives 0, which is raised to page 1 below.
		long requestedPage = query.getLongParameter(SearchServiceBase.PAGE_PARAMETER_NAME, 0);
		// The cap keeps RESULTS_PER_PAGE * (currentPage + 1) within int range when computing the
		// fetch size.
		long maxRequestablePage = Integer.MAX_VALUE / RESULTS_PER_PAGE - 1;
		currentPage = (int) Math.max(1, Math.min(requestedPage, maxRequestablePage));
	}

	/** Return the sources specified in the query. */
	private static Set<EQueryType> getSources(HttpQuery query) {
		// Unknown source ids are dropped, so a request with only unknown ids searches no source
		// and returns no hits.
		if (query.getParameters().containsKey(SearchServiceBase.SOURCE_PARAMETER_NAME)
				&& query.getParameters().get(SearchServiceBase.SOURCE_PARAMETER_NAME).length > 0) {
			Set<EQueryType> sources = new HashSet<EQueryType>();
			for (String id : query.getParameters().get(SearchServiceBase.SOURCE_PARAMETER_NAME)) {
				EQueryType queryType = EQueryType.getForID(id);
				if (queryType != null) {
					sources.add(queryType);
				}
			}
			return sources;
		} else {
			// default is to query all sources
			return EnumSet.allOf(EQueryType.class);
		}
	}

	/** Parses the lucene query for the type specified via parameter */
	private static Query parseLuceneQuery(String queryString, EQueryType queryType) throws ParseException {
		String[] fields;
		Analyzer analyzer;

		// Code queries search both file names and content; commits and issues use the commit
		// message analyzer.
		switch (queryType) {
		case COMMITS:
			fields = new String[] { "message" };
			analyzer = new CommitMessageAnalyzer();
			break;
		case CODE:
			fields = new String[] { "name", "content" };
			analyzer = new SourceCodeAnalyzer(ELanguage.TEXT);
			break;
		case ISSUES:
			fields = new String[] { "issue_content" };
			analyzer = new CommitMessageAnalyzer();
			break;
		default:
			throw new IllegalStateException("Unknown query type: " + queryType);
		}

		return parseLuceneQueryWithAnalyzer(queryString, fields, analyzer);
	}

	/** Parses query with given analyzer */
	private static Query parseLuceneQueryWithAnalyzer(String queryString, String[] fields, Analyzer analyzer)
			throws ParseException {
		QueryParser parser = new MultiFieldQueryParser(Version.LUCENE_43, fields, analyzer);
		// Scoring boolean rewrite turns wildcard and prefix queries into scored term clauses,
		// which the hit classes can then match against the rewritten query.
		parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
		return parser.parse(queryString);
	}

	/**
	 * Performs the search for the given query on all visible projects that the
	 * user has access to and adds the results to {@link #searchHits}
	 */
	private void fillLuceneSearchHits(Query luceneQuery, EQueryType queryType, Stack<Closeable> closeStack)
			throws StorageException, ServiceException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		for (String projectOrAlias : getVisibleSearchedProjects()) {
			String projectId = projectIndex.resolveAlias(projectOrAlias);
			searchInProject(projectOrAlias, projectId, luceneQuery, queryType, closeStack);
		}
	}

	/**
	 * Performs the search for the given query on a single project and adds the
	 * results to {@link #searchHits}
	 */
	private void searchInProject(String projectOrAlias, String projectId, Query luceneQuery, EQueryType queryType,
			Stack<Closeable> closeStack) throws StorageException {
		SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(getServiceInfo()
				.getRootStorageSystem().getPartition(projectId));
		CodeSearchIndex searchIndex = projectPartition.openProjectIndex(CodeSearchIndex.class, null);

		try {
			Directory luceneDirectory = searchIndex.getLuceneDirectory();
			// Projects without a code search index contribute no hits and no exception.
			if (!DirectoryReader.indexExists(luceneDirectory)) {
				return;
			}

			IndexReader reader = DirectoryReader.open(luceneDirectory);
			// The reader is kept open because hits may read from it later; it is pushed at once so
			// that it is closed even if searching fails.
			closeStack.push(reader);
			IndexSearcher searcher = new IndexSearcher(reader);

            Query rewrittenQuery = luceneQuery.rewrite(reader);
			// Each project fetches up to one page beyond the current one, so that after the merge
			// sort a whole page of the top hits is present.
			TopDocs resultDocuments = searcher.search(rewrittenQuery, RESULTS_PER_PAGE * (currentPage + 1));

			// Total hits are summed over projects and sources, so the reported count may exceed
			// the hits actually collected.
			numberOfHits += resultDocuments.totalHits;
			for (ScoreDoc hit : resultDocuments.scoreDocs) {
                searchHits.add(createSearchHit(hit, searcher, rewrittenQuery, projectOrAlias, queryType, projectPartition));
			}
		} catch (IOException | SolmeRioException e) {
			// Lucene and hit creation failures abort the whole search as storage errors.
			throw new StorageException(e);
		}
	}

	/** Generates the appropriate search hit for the given query type */
	private static SearchHitBase createSearchHit(ScoreDoc hit, IndexSearcher searcher, Query rewrittenQuery,
			String project, EQueryType queryType, SchemaAwareStorageSystem storageSystem) throws IOException,
			SolmeRioException {
		switch (queryType) {
		case COMMITS:
            return new LuceneCommitSearchHit(hit, searcher, rewrittenQuery, project, storageSystem);
		case CODE:
			return new LuceneCodeSearchHit(hit, searcher, rewrittenQuery, project);
		case ISSUES:
			return new LuceneIssueSearchHit(hit, searcher, rewrittenQuery, project, storageSystem);
		default:
			throw new IllegalStateException("Unknown query type: " + queryType);
		}
	}

	/**
	 * This data structure contains the search results and some additional
	 * information for the paging of the results.
	 */
	public static class SearchResultContainer {

		/** The current result page */
		int currentPage;

		/** The maximum page number available */
		int maxPage;

		/** The search result */
		List<SearchResult> results;

		/** Number of hits in total */
		int numberOfHits;

		/** C'tor. */
		public SearchResultContainer(List<SearchResult> results, int numberOfHits, int currentPage, int maxPage) {
			this.results = results;
			this.numberOfHits = numberOfHits;
			this.currentPage = currentPage;
			this.maxPage = maxPage;
		}

		/** @see #results */
		public List<SearchResult> getResults() {
			return results;
		}

		/** @see #currentPage */
		public int getCurrentPage() {
			return currentPage;
		}

		/** @see #maxPage */
		public int getMaxPage() {
			return maxPage;
		}

	}
}
