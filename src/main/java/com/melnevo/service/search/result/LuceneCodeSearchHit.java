package com.melnevo.service.search.result;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.solmerio.engine.core.core.SolmeRioException;

/** Search hit for a code file found in the code search index. The result links to the file's uniform path. */
public class LuceneCodeSearchHit extends LuceneSearchHitBase {

	/** Constructor. */
	public LuceneCodeSearchHit(ScoreDoc hit, IndexSearcher searcher, Query rewrittenQuery, String project)
			throws IOException, SolmeRioException {
		super(hit, searcher, rewrittenQuery, project);
	}

	/** {@inheritDoc} */
	@Override
	protected SearchResult createSearchResultFromDocument(Document document, Query rewrittenQuery, String project) {
		String path = document.get("path");
		// The path serves both as the shown title and as the link target.
		return new SearchResult(path, path, project);
	}

	/** {@inheritDoc} */
	@Override
	protected String getTermFieldName() {
		// Only content lines are picked out, so a query that matches only the file name, also
		// searched for code, yields a result without matching lines.
		return "content";
	}
}
