/*
 * Turns one Lucene hit from the repository log index into a commit search result. The constructor
 * parses the hit document's stored "commit" JSON into a CommitDescriptor.
 * createSearchResultFromDocument then opens the project's repository log index, looks up that
 * commit's log entry and builds a result titled with the commit time and branch. Sorting uses the
 * base comparison, and the commit breaks ties.
 */
package com.melnevo.service.search.result;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Search hit that refers to a commit result that was found in the repository
 * log.
 */
public class LuceneCommitSearchHit extends LuceneSearchHitBase {

	/** Storage system to resolve commits. */
	private final SchemaAwareStorageSystem storageSystem;

	/** Referenced commit. */
	private final CommitDescriptor commit;

	/** Creates new hit. */
	public LuceneCommitSearchHit(ScoreDoc hit, IndexSearcher searcher,
			Query rewrittenQuery, String project,
			SchemaAwareStorageSystem storageSystem) throws IOException,
			SolmeRioException {
		super(hit, searcher, rewrittenQuery, project);
		this.storageSystem = storageSystem;

		// Parsed here because the final commit field is needed by both compareTo and result
		// creation.
		Document document = searcher.doc(hit.doc);
		commit = CommitDescriptor.fromJson(document.get("commit"));
	}

	/** {@inheritDoc} */
	@Override
	protected SearchResult createSearchResultFromDocument(Document document,
			Query rewrittenQuery, String project) throws StorageException {

		RepositoryLogIndex logIndex = storageSystem.openProjectIndex(
				RepositoryLogIndex.class, null);

		// The log entry supplies the CommitResultInfo attached below.
		RepositoryLogEntry logEntry = logIndex.getEntry(commit);

		// The commit's string form serves as the result URL.
		String url = commit.toString();

		SearchResult searchResult = new SearchResult("Commit at "
				+ DateUtils.getUiFormattedDateString(commit.getTimestamp())
				+ " (" + commit.getBranchName() + ")", url, project);

		searchResult.addInfo(new CommitResultInfo(logEntry));

		return searchResult;
	};

	/** {@inheritDoc} */
	@Override
	protected String getTermFieldName() {
		return "message";
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(SearchHitBase other) {
		// The tie-break applies only when both hits are commit hits; other hit types use the base
		// result alone. Comparing other against this sorts tied hits by descending commit order.
		if (other instanceof LuceneCommitSearchHit
				&& super.compareTo(other) == 0) {
			// if super returns 0 we have a score tie and need a fall-back
			// arbitrary criterion for sorting
			return ((LuceneCommitSearchHit) other).commit.compareTo(commit);
		}
		return super.compareTo(other);
	}
}
