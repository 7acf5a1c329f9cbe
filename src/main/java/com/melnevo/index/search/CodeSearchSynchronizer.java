/*
 * Indexes commit messages, code file contents and issues into one Lucene index for text search,
 * then rebuilds autocompletion lookups from that index. process opens an IndexWriter on the
 * code-search directory and applies three deltas in turn: the repository log delta, the content
 * delta (only on the default branch) and the issue delta. The directory is persisted even when
 * writing fails. A reader on the same directory then feeds three Jaspell lookups stored by key in
 * the autocompletion index. Both setters must have run before process, since it dereferences the
 * log and issue indexes and their deltas without null checks.
 */
package com.melnevo.index.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.store.CodeSearchIndex;
import com.melnevo.index.search.store.StoreDirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.InputIterator;
import org.apache.lucene.search.suggest.jaspell.JaspellLookup;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Stores code files into an index for text search. */
@ASolmeRioProcessor(description = "Stores code files into an index for text search.")
public class CodeSearchSynchronizer extends ContentIndexInputProcessorBase {

	/** Configuration for the lucene "content" field. */
	private static final FieldType CONTENT_FIELD_TYPE = createContentFieldType();

	/** Path field name. Used in code search and in autocompletion. */
	public static final String PATH_FIELD = "path";

	/** Name field name. Used in code search and in autocompletion. */
	public static final String NAME_FIELD = "name";

	/** Language field. */
	public static final String LANGUAGE_FIELD = "language";

	/** Content field name. */
	public static final String CONTENT_FIELD = "content";

	/** Commit field name. */
	public static final String COMMIT_FIELD = "commit";

	/** Commit message field name. */
	public static final String COMMIT_MESSAGE_FIELD = "message";

	/** Issue description field name. */
	public static final String ISSUE_DESCRIPTION_FIELD = "description";

	/** Issue subject field name. */
	public static final String ISSUE_SUBJECT_FIELD = "title";

	/** Field name for the combined subject, description and id of an issue. */
	public static final String ISSUE_CONTENT_FIELD = "issue_content";

	/** Issue id field name. */
	public static final String ISSUE_ID_FIELD = "id";

	/** The commit of the revision that is currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The commit descriptor index. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The search index. */
	@ASolmeRioFieldParameter(parameter = "code-search", attribute = "rw-index", description = "The code search index.")
	public CodeSearchIndex codeSearchIndex;

	/** The autocompletion index. */
	@ASolmeRioFieldParameter(parameter = "search-autocompletion", attribute = "rw-index", description = "The search autocompletion index.")
	public SearchAutocompletionIndex searchAutocompletionIndex;

	/** The size of the RAM buffer. */
	@ASolmeRioFieldParameter(parameter = "ram-buffer", attribute = "size", optional = true, description = "The size of the RAM buffer in MB. Default is 64.")
	public int ramBufferSizeMB = 64;

	/** The log index. */
	private RepositoryLogIndex repositoryLogIndex;

	/** The log delta. */
	private KeyDelta logDelta;

	/** The issue index. */
	protected IssueIndex issueIndex;

	/** The issue delta. */
	protected KeyDelta issueDelta;

	/** The repository log index and the delta. */
	@ASolmeRioParameter(name = "repository-log", minOccurrences = 1, maxOccurrences = 1, description = "The repository log index and delta.")
	public void setSourceIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") RepositoryLogIndex repositoryLogIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		// processLogDelta reads the commits of this delta and fetches their log entries from this
		// index.
		this.repositoryLogIndex = repositoryLogIndex;
		logDelta = delta;
	}

	/** The issue index and the delta. */
	@ASolmeRioParameter(name = "issues", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the issue information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") IssueIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		issueDelta = delta;
		issueIndex = index;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Starts as null so that the finally block persists only a directory that was actually
		// obtained.
		StoreDirectory luceneDirectory = null;

		try {
			luceneDirectory = codeSearchIndex.getLuceneDirectory();
			// The config carries no analyzer, so every updateDocument call below passes its own
			// analyzer.
			IndexWriter luceneIndexWriter = new IndexWriter(luceneDirectory, createWriterConfig());

			processLogDelta(luceneIndexWriter);
			// Code file contents are indexed only for the default branch, while commit messages
			// and issues are indexed for every processed commit.
			if (commit.getBranchName().equals(commitDescriptorIndex.getDefaultBranchName())) {
				processContentDelta(luceneIndexWriter);
			}
			processIssueDelta(luceneIndexWriter);

			// Closing commits the pending changes; the autocompletion reader opened afterwards
			// only sees committed documents.
			luceneIndexWriter.close();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		} finally {
			if (luceneDirectory != null) {
				// Runs even when an IOException was wrapped and rethrown, so changes written to
				// the directory are persisted in either case.
				luceneDirectory.persist();
			}
		}

		try {
			// Runs only after the writer block succeeded, because the exception from that block
			// leaves the method first.
			createAutocompletionIndex();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}

		return null;
	}

	/** Processes the contents of the log delta. */
	private void processLogDelta(IndexWriter luceneIndexWriter) throws SolmeRioException, CorruptIndexException,
			IOException {
		// An empty commit list skips the log index lookup entirely.
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(logDelta);

		if (!commits.isEmpty()) {
			for (RepositoryLogEntry logEntry : repositoryLogIndex.getEntries(commits)) {
				CommitDescriptor commit = logEntry.getCommit();

				Document document = new Document();
				// The commit JSON is an untokenized StringField, so it matches exactly. The same
				// JSON is the update term below, so reprocessing a commit replaces its document
				// instead of adding a second one.
				document.add(new StringField(COMMIT_FIELD, commit.toJson(), Field.Store.YES));
				String message = logEntry.getMessage();
				// A Lucene Field does not accept a null value, so a missing message is indexed as
				// an empty text.
				if (message == null) {
					message = "";
				}
				document.add(new Field(COMMIT_MESSAGE_FIELD, message, CONTENT_FIELD_TYPE));
				luceneIndexWriter.updateDocument(new Term(COMMIT_FIELD, commit.toJson()), document,
						new CommitMessageAnalyzer());
			}
		}
	}

	/** Processes the contents of the content delta. */
	/* package */void processContentDelta(IndexWriter luceneIndexWriter) throws StorageException, CorruptIndexException,
			IOException {
		// addedKeys and elementInfos are parallel lists, and the loop below pairs them by
		// position.
		List<String> addedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> elementInfos = contentIndex.getValues(addedKeys);

		// Deleted paths are removed before added or changed ones are written.
		for (String deletedKey : contentDelta.getDeletedKeysAsStrings()) {
			luceneIndexWriter.deleteDocuments(new Term(PATH_FIELD, deletedKey));
		}

		for (int i = 0; i < addedKeys.size(); i++) {
			TokenElementInfo info = elementInfos.get(i);
			String path = addedKeys.get(i);
			// Every added or changed key must have content in the content index; a null value
			// fails the assertion, naming the path.
			CCSMAssert.isNotNull(info, "No content found for " + path);
			// Replaces any document with the same path term. The analyzer is chosen per file from
			// its language.
			luceneIndexWriter.updateDocument(new Term(PATH_FIELD, path), createContentDocument(info),
					new SourceCodeAnalyzer(info.getLanguage()));
		}
	}

	/** Handles added and changed keys of the {@link #issueDelta}. */
	private void processIssueDelta(IndexWriter luceneIndexWriter) throws SolmeRioException, CorruptIndexException,
			IOException {
		// With no issue changes, the issue index is not read at all.
		if (issueDelta.isEmpty()) {
			return;
		}

		// Keys that removeHidden filters out get no document, so only the returned keys are
		// indexed.
		List<String> changedKeys = issueIndex.removeHidden(issueDelta.getAddedOrChangedKeysAsStrings());
		List<MelnevoIssue> changedIssues = issueIndex.getValues(new ArrayList<String>(changedKeys));
		for (MelnevoIssue issue : changedIssues) {
			Document document = new Document();
			document.add(new StringField(ISSUE_ID_FIELD, issue.getId(), Field.Store.YES));
			document.add(new TextField(ISSUE_SUBJECT_FIELD, issue.getSubject(), Field.Store.YES));
			document.add(new Field(ISSUE_DESCRIPTION_FIELD, issue.getDescription(), CONTENT_FIELD_TYPE));
			// Joins subject, description and id with newlines; for subject "Crash", description
			// "NPE in parser" and id "ISS-7" the field text is "Crash\nNPE in parser\nISS-7", so
			// one query can hit any of the three.
			document.add(new Field(ISSUE_CONTENT_FIELD, issue.getSubject() + "\n" + issue.getDescription() + "\n"
					+ issue.getId(), CONTENT_FIELD_TYPE));

			// The issue id term makes a changed issue overwrite its earlier document.
			luceneIndexWriter.updateDocument(new Term(ISSUE_ID_FIELD, issue.getId()), document,
					new CommitMessageAnalyzer());
		}
	}

	/** Creates the autocompletion index. */
	private void createAutocompletionIndex() throws StorageException, IOException {
		// Reads the whole committed index, so the lookups cover all indexed terms, not just this
		// delta.
		IndexReader reader = DirectoryReader.open(codeSearchIndex.getLuceneDirectory());

		try {
			// Search terms combine file names and content terms in one lookup; file names and
			// commit messages get their own keys.
			createAutocompletionLookup("search-term", reader, NAME_FIELD, CONTENT_FIELD);
			createAutocompletionLookup("file", reader, NAME_FIELD);
			createAutocompletionLookup("commit-message", reader, COMMIT_MESSAGE_FIELD);
		} finally {
			reader.close();
		}
	}

	/** Creates an autocompletion lookup in the given key and the given fields. */
	private void createAutocompletionLookup(String key, IndexReader reader, String... fields) throws IOException,
			StorageException {
		JaspellLookup lookup = new JaspellLookup();
		for (String field : fields) {
			// Each field's terms are added to the same lookup, as a build would replace the terms
			// of the fields before; empty terms are skipped as a build does.
			InputIterator terms = new LuceneDictionary(reader, field).getEntryIterator();
			// The iterator signals its end by returning null.
			for (BytesRef term = terms.next(); term != null; term = terms.next()) {
				if (term.length > 0) {
					lookup.add(term.utf8ToString(), terms.weight());
				}
			}
		}
		// The lookup stored under this key holds the terms of every field passed in.
		searchAutocompletionIndex.setValue(key, lookup);
	}

	/** Creates the writer configuration. */
	private IndexWriterConfig createWriterConfig() {
		// Passing null as the analyzer is possible because each document update supplies its own.
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_43, null);
		config.setRAMBufferSizeMB(ramBufferSizeMB);
		// Creates the index on the first run and appends to it afterwards.
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		return config;
	}

	/** Creates the document for a code file. */
	private static Document createContentDocument(TokenElementInfo info) {
		Document document = new Document();
		// The path is untokenized, so deletions and updates by path term hit exactly this file's
		// document.
		document.add(new StringField(PATH_FIELD, info.getUniformPath(), Field.Store.YES));
		// The element name is stored whole, so the "file" lookup suggests complete file names.
		document.add(new StringField(NAME_FIELD, UniformPathUtils.getElementName(info.getUniformPath()), Field.Store.YES));
		// The language enum name is lower-cased, so a language value is indexed as a lower-case
		// term.
		document.add(new StringField(LANGUAGE_FIELD, info.getLanguage().name().toLowerCase(), Field.Store.YES));
		Field textField = new Field(CONTENT_FIELD, info.getText(), CONTENT_FIELD_TYPE);
		document.add(textField);
		return document;
	}

	/** Creates the field type for the content field. */
	public static FieldType createContentFieldType() {
		// The content field type is shared by file contents, commit messages and issue texts.
		FieldType fieldType = new FieldType();
		// Term vectors with positions and offsets are kept next to the stored, tokenized text.
		fieldType.setStoreTermVectorOffsets(true);
		fieldType.setStoreTermVectorPositions(true);
		fieldType.setStoreTermVectors(true);

		fieldType.setIndexed(true);
		fieldType.setTokenized(true);
		fieldType.setStored(true);
		return fieldType;
	}
}
