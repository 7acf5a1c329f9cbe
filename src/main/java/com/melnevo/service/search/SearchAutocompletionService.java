/*
 * Collects auto-completion suggestions for the last word of a query. Suggestions come from past
 * search terms, file names, revisions and commit messages in each visible project.
 * processSearchQuery splits off the last word and passes it to determineSuggestions. That method
 * opens each project's partition and indexes and merges what the four get*Suggestions helpers
 * return into one set. Each suggestion is then sorted and prefixed with the untouched earlier
 * words before serialization.
 */
package com.melnevo.service.search;

import com.melnevo.index.search.SearchAutocompletionIndex;
import com.melnevo.index.search.store.CodeSearchIndex;
import com.melnevo.index.search.store.StoreDirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.util.Version;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that provides possible completions for a search query field in the
 * source search.
 * 
 * This implementation uses Lucene's suggest functionality. It does so by
 * looking up the last token in the query. Suggestions are collected from past
 * search terms, file names (tokens may be preceded by "file:"), revisions
 * (tokens may be preceded by "rev:") and commit messages.
 */
@ASolmeRioService(id = "search-autocomplete", type = ESolmeRioServiceType.WEB_UI, scope = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service that provides possible completions for a query. The "
		+ "interface is implicitly defined by the requirements of the Google Closure auto-completer.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "list of strings with suggestions.", description = "Returns the suggestions.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "token", required = true, description = "The string/query that should be auto-completed."),
		@ASolmeRioServiceParameterDoc(name = "project", required = false, description = "The project the search should be restricted to."),
		@ASolmeRioServiceParameterDoc(name = "max_matches", required = false, description = "The maximal number of matches to return. "
				+ "Defaults to 10.") })
public class SearchAutocompletionService extends SearchServiceBase {

	/** "file:" */
	private static final String FILE_SUGGESTION_QUERY_PREFIX = "file:";

	/** "rev:" */
	private static final String REVISION_SUGGESTION_QUERY_PREFIX = "rev:";

	/** the Logger */
	private static final Logger LOGGER = Logger.getLogger(SearchAutocompletionService.class);

	/** {@inheritDoc} */
	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws ServiceException, StorageException {

		// The first value of "token" is the text to complete; any further values are ignored.
		String token = query.getParameters().get("token")[0];
		// The limit is passed to every source in every project, so the merged result can hold more
		// than this many entries.
		int maxMatches = (int) query.getLongParameter("max_matches", 10);
		String prefix = "";

		// only consider the last token typed
		int index = token.lastIndexOf(" ");
		// Example: "foo file:Bar" has its last space at 3, so prefix is "foo " and token becomes
		// "file:Bar"; with no space the whole text is completed and the prefix stays empty.
		if (index >= 0) {
			// The prefix keeps its trailing space, so prefix + suggestion rebuilds a full query
			// string.
			prefix = token.substring(0, index + 1);
			token = token.substring(index + 1);
		}

		List<String> result = new ArrayList<String>();

		// The set is sorted here because HashSet gives no stable order.
		for (String suggestion : CollectionUtils.sort(determineSuggestions(token, maxMatches))) {
			result.add(prefix + suggestion);
		}

		return serializeObjectToHttp(result, query);
	}

	/** Queries a set of possible auto-completions for the given query */
	private Set<String> determineSuggestions(String token, int numSuggestions) throws StorageException,
			ServiceException {
		// The global project index turns aliases into the partition ids used below.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		// A set, so equal suggestions from several projects or sources appear once.
		Set<String> suggestions = new HashSet<String>();

		for (String projectOrAlias : getVisibleSearchedProjects()) {
			SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(getServiceInfo()
					.getRootStorageSystem().getPartition(projectIndex.resolveAlias(projectOrAlias)));
			CodeSearchIndex searchIndex = projectPartition.openProjectIndex(CodeSearchIndex.class, null);
			SearchAutocompletionIndex autocompletionIndex = projectPartition.openProjectIndex(
					SearchAutocompletionIndex.class, null);

			suggestions.addAll(getSearchTermSuggestions(token, numSuggestions, autocompletionIndex));

			try {
				StoreDirectory directory = searchIndex.getLuceneDirectory();
				// A reader is only opened when the directory holds files; otherwise file
				// suggestions are skipped for this project.
				if (directory.containsFiles()) {
					IndexReader reader = DirectoryReader.open(directory);
					suggestions.addAll(getFileSuggestions(token, numSuggestions, reader, projectOrAlias,
							autocompletionIndex));
					// The reader is closed once the file suggestions are built, before the other
					// sources for this project are asked.
					reader.close();
				}
			} catch (IOException | ParseException e) {
				// A failure here is only logged, so revision and commit suggestions for this
				// project and all later projects are still collected.
				LOGGER.warn("Had exception during search auto-completion!", e);
			}

			suggestions.addAll(getRevisionSuggestions(token, numSuggestions, projectOrAlias, projectPartition));
			suggestions.addAll(getCommitMessageSuggestions(token, numSuggestions, autocompletionIndex));
		}

		return suggestions;
	}

	/** Returns search term completions */
	private static Set<String> getSearchTermSuggestions(String token, int numSuggestions,
			SearchAutocompletionIndex autocompletionIndex) throws StorageException {
		Set<String> suggestions = new HashSet<String>();

		Lookup lookup = autocompletionIndex.getValue("search-term");
		// Tokens that start with "file:" or "rev:" get no search-term suggestions.
		if (!token.startsWith(FILE_SUGGESTION_QUERY_PREFIX) && !token.startsWith(REVISION_SUGGESTION_QUERY_PREFIX)) {
			try {
				// The second argument is Lucene's onlyMorePopular flag; up to numSuggestions keys
				// are returned.
				for (Lookup.LookupResult result : lookup.lookup(token, true, numSuggestions)) {
					suggestions.add(result.key.toString());
				}
			} catch (IOException e) {
				// Lookup I/O failures are rethrown as StorageException, which aborts the whole
				// request.
				throw new StorageException(e);
			}
		}

		return suggestions;
	}

	/** Returns file suggestions by querying the file name Lookup */
	private static Set<String> getFileSuggestions(String token, int numSuggestions, IndexReader reader, String project,
			SearchAutocompletionIndex autocompletionIndex) throws IOException, ParseException, StorageException {
		// "file:Bar" and "Bar" both look up "Bar", so file names are suggested with or without the
		// prefix.
		token = StringUtils.stripPrefix(token, FILE_SUGGESTION_QUERY_PREFIX).trim();

		// query suggestion index
		Lookup lookup = autocompletionIndex.getValue("file");

		Set<String> completions = new HashSet<String>();
		for (Lookup.LookupResult result : lookup.lookup(token, true, numSuggestions)) {
			completions.add(result.key.toString());
		}

		// query file search index
		IndexSearcher searcher = new IndexSearcher(reader);

		QueryParser parser = new MultiFieldQueryParser(Version.LUCENE_43, new String[] { "name" },
				new WhitespaceAnalyzer(Version.LUCENE_43));

		Set<String> suggestions = new HashSet<String>();
		// With no name completions no query is built and the set stays empty.
		if (!completions.isEmpty()) {
			// The completed names are joined with StringUtils.concat and parsed against the "name"
			// field with whitespace tokenization; rewrite expands multi-term parts against this
			// reader.
			Query rewrittenQuery = parser.parse(StringUtils.concat(completions)).rewrite(reader);
			TopDocs resultDocuments = searcher.search(rewrittenQuery, numSuggestions);
			for (ScoreDoc hit : resultDocuments.scoreDocs) {
				// Each hit's stored "path" is joined to the project and prefixed, giving
				// "file:<project>/<path>"-style suggestions.
				String path = reader.document(hit.doc).get("path");
				suggestions.add(FILE_SUGGESTION_QUERY_PREFIX
						+ UniformPathUtils.concatenate(project, path));
			}
		}

		return suggestions;
	}

	/**
	 * Returns revision suggestions by scanning the repository log entries for
	 * matching revision names
	 */
	private static Set<String> getRevisionSuggestions(String token, int numSuggestions, String project,
			SchemaAwareStorageSystem projectPartition) throws StorageException {
		// a leading "rev:" is stripped; we then check the repository log
		// entries for revisions starting with the remaining string
		token = StringUtils.stripPrefix(token, REVISION_SUGGESTION_QUERY_PREFIX).trim();

		Set<String> completions = new HashSet<String>();

		RepositoryLogIndex index = projectPartition.openProjectIndex(RepositoryLogIndex.class, null);
		// Entries are read from the oldest timestamp up to one past the newest, covering the whole
		// stored log.
		List<RepositoryLogEntry> entries = index.getEntries(index.getOldestTimestamp(),
				index.getNewestTimestamp() + 1);

		for (RepositoryLogEntry entry : entries) {
			// The count is checked before adding, so at most numSuggestions completions are kept
			// per project.
			if (completions.size() >= numSuggestions) {
				break;
			}
			String revision = entry.getRevision();
			// After stripping, an empty token matches every revision, so the first numSuggestions
			// entries are taken in log order.
			if (revision.startsWith(token)) {
				// Example: revision "a1f" in project "core" gives "rev:a1f - core - " followed by
				// the repository identifier.
				completions.add(REVISION_SUGGESTION_QUERY_PREFIX + revision + " - " + project + " - "
						+ entry.getRepositoryIdentifier());
			}
		}

		return completions;
	}

	/** Returns commit message completions */
	private static Set<String> getCommitMessageSuggestions(String token, int numSuggestions,
			SearchAutocompletionIndex autocompletionIndex) throws StorageException {
		Set<String> completions = new HashSet<String>();

		// query suggestion index
		Lookup lookup = autocompletionIndex.getValue("commit-message");

		try {
			// The token is passed on unchanged, so any "file:" or "rev:" prefix is part of the
			// looked-up key.
			for (Lookup.LookupResult result : lookup.lookup(token, true, numSuggestions)) {
				completions.add(result.key.toString());
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return completions;
	}

}
