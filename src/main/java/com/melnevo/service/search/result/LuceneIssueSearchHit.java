package com.melnevo.service.search.result;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Search hit for an issue found in the code search index. The result links to the issue id. */
public class LuceneIssueSearchHit extends LuceneSearchHitBase {

	/** Constructor. The storage system of the project is not needed, as the document stores id and title. */
	public LuceneIssueSearchHit(ScoreDoc hit, IndexSearcher searcher, Query rewrittenQuery, String project,
			SchemaAwareStorageSystem storageSystem) throws IOException, SolmeRioException {
		super(hit, searcher, rewrittenQuery, project);
	}

	/** {@inheritDoc} */
	@Override
	protected SearchResult createSearchResultFromDocument(Document document, Query rewrittenQuery, String project) {
		String id = document.get("id");
		// For example id 42 with title "Crash on start" shows "42: Crash on start" and links to
		// 42; a missing stored field appears as the text null.
		return new SearchResult(id + ": " + document.get("title"), id, project);
	}

	/** {@inheritDoc} */
	@Override
	protected String getTermFieldName() {
		// This is the same field issue queries search, so expanded query terms are found here.
		return "issue_content";
	}
}
