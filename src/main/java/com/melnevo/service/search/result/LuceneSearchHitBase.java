package com.melnevo.service.search.result;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A hit of a Lucene search. The stored document is read on creation; the result adds the lines of the term field
 * that contain terms of the (rewritten) query.
 */
public abstract class LuceneSearchHitBase extends SearchHitBase {

	/** The maximal number of matching lines shown per result. */
	private static final int MAX_MATCHING_LINES = 3;

	/** The maximal length of a shown line. */
	private static final int MAX_LINE_LENGTH = 200;

	/** The found document. */
	private final Document document;

	/** The rewritten query (terms expanded). */
	private final Query rewrittenQuery;

	/** The project (or alias) searched. */
	private final String project;

	/** Constructor. */
	protected LuceneSearchHitBase(ScoreDoc hit, IndexSearcher searcher, Query rewrittenQuery, String project)
			throws IOException, SolmeRioException {
		super(hit.score);
		// The stored fields are read now, and the result is later built from this loaded document.
		this.document = searcher.doc(hit.doc);
		this.rewrittenQuery = rewrittenQuery;
		this.project = project;
	}

	/** {@inheritDoc} */
	@Override
	public SearchResult createSearchResult() throws StorageException {
		SearchResult result = createSearchResultFromDocument(document, rewrittenQuery, project);
		String text = document.get(getTermFieldName());
		Set<String> terms = getQueryTerms();
		// A field that is not stored, or a query with no terms in this field, gives the result
		// without matching lines.
		if (text == null || terms.isEmpty()) {
			return result;
		}
		int found = 0;
		for (String line : StringUtils.splitLines(text)) {
			// Locale.ROOT keeps lowercasing independent of the default locale; query terms are
			// lowered the same way, so matching ignores case.
			String lowerLine = line.toLowerCase(Locale.ROOT);
			// This is a substring test, so the term "log" also marks a line containing "login".
			if (terms.stream().anyMatch(lowerLine::contains)) {
				String shownLine = line.trim();
				if (shownLine.length() > MAX_LINE_LENGTH) {
					// The line is trimmed first; a 250-character trimmed line shows its first 200
					// characters plus "...", 203 in all.
					shownLine = shownLine.substring(0, MAX_LINE_LENGTH) + "...";
				}
				result.addMatchingLine(shownLine);
				// The first three matching lines in text order are shown, not the best ones.
				if (++found == MAX_MATCHING_LINES) {
					break;
				}
			}
		}
		return result;
	}

	/** Returns the (lower case) terms of the query in the term field. */
	private Set<String> getQueryTerms() {
		Set<Term> terms = new HashSet<>();
		try {
			rewrittenQuery.extractTerms(terms);
		} catch (UnsupportedOperationException e) {
			// queries that are not rewritten to term queries have no terms to highlight
		}
		Set<String> result = new HashSet<>();
		for (Term term : terms) {
			// Terms of all fields are collected, and only those of this hit's term field are kept.
			if (term.field().equals(getTermFieldName())) {
				result.add(term.text().toLowerCase(Locale.ROOT));
			}
		}
		return result;
	}

	/** Creates the search result for the found document. */
	protected abstract SearchResult createSearchResultFromDocument(Document document, Query rewrittenQuery,
			String project) throws StorageException;

	/** Returns the name of the document field whose matching lines are shown. */
	protected abstract String getTermFieldName();
}
