package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.iec.StructuredTextElementInfoExtractorPCWORX;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.ProjectModuleTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.EByteOrderMark;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Updates the base content indexes for a certain repository path.
 * <p>
 * This also maintains the commit tree and the mapping of log entries to files.
 * 
 */
@ASolmeRioProcessor(description = "Updates the core indexes based on the repository content.")
public class RepositoryContentUpdater extends
		RepositoryChangesProcessorBase<Void> {

	/**
	 * List of extensions to be considered text
	 */
	private static final String[] KNOWN_TEXT_FILE_EXTENSIONS = { ".csv", ".txt",
			".html", ".cls", ".ecuextract", ".ecuextract.variant", ".arxml",
			".ecuconfig" };

	/**
	 * List of filenames to be considered text
	 */
	private static final Set<String> KNOWN_TEXT_FILE_NAMES = CollectionUtils
			.asHashSet("module.def", "load_list.txt");

	/**
	 * Pattern support for identifying interesting paths.
	 */
	private final IncludeExcludeAntPatternSupport patternSupport = new IncludeExcludeAntPatternSupport();

	/**
	 * Maps uniform element path to element content for binary element indexes
	 */
	private final PairList<String, byte[]> binaryElementValues = new PairList<String, byte[]>();

	/**
	 * Maps uniform path to element info for token elements
	 */
	private final PairList<String, BasicTokenElementInfo> tokenElementValues = new PairList<String, BasicTokenElementInfo>();

	/** The source repository connection. */
	@ASolmeRioFieldParameter(parameter = "repository", attribute = "connection", description = "The repository connection")
	public IRepositoryConnection repositoryConnection;

	/** An index for persisting the commit tree. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index", description = "The index containing the commit tree.")
	public CommitTreeIndex commitTreeIndex;

	/** Patterns to replace branch names */
	private final PairList<Pattern, String> branchRenameRules = new PairList<Pattern, String>();

	/** An index for the storing the binary content */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "rw-index", description = "The index used for storing the content.")
	public BinaryElementIndex binaryElementIndex;

	/** An index for storing the basic token elements */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index", description = "The index used for storing the content.")
	public BasicTokenElementIndex tokenElementindex;

	/** Indicates whether this is a hidden element connector. */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", description = "Whether this is a hidden element connector (i.e. no analysis code).")
	public boolean hiddenElementConnector;

	/** The index storing repository log/file relations. */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index", description = "The index storing repository log/file relations.")
	public RepositoryLogFileIndex logFileIndex;

	/** The project global change index. */
	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "rw-index", description = "The project global change index to write to.")
	public ProjectRepositoryChangeIndex projectChangeIndex;

	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "rw-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Add pattern for branch renaming (e.g. if branch names include version
	 * information, so that the tip of a branch always yields the newest version
	 * of this branch).
	 */
	@ASolmeRioParameter(name = "branch-rename", description = "Pattern for branch renaming.")
	public void addBranchRenameRule(
			@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
			throws SolmeRioException {

		branchRenameRules.add(CommonUtils.compilePattern(regex), replacement);
	}

	/**
	 * Adds include pattern to the processor.
	 */
	@ASolmeRioParameter(name = "include", minOccurrences = 1, description = "Add a pattern for elements "
			+ "to include during scope creation. At least one pattern is required. If everything "
			+ "should be included, use '**'.")
	public void addIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by "
					+ "http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		patternSupport.addIncludePattern(pattern);
	}

	/**
	 * Adds an exclude pattern to the processor.
	 */
	@ASolmeRioParameter(name = "exclude", description = "Add a pattern for elements"
			+ " to exclude during scope creation.")
	public void addExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by "
					+ "http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		patternSupport.addExcludePattern(pattern);
	}

	/** Encoding used when reading contents. */
	private Charset encoding = Charset.defaultCharset();

	/**
	 * Sets the encoding.
	 */
	@ASolmeRioParameter(name = "encoding", maxOccurrences = 1, description = "Set encoding for files in this scope [default encoding is used if not set].")
	public void setEncoding(
			@ASolmeRioAttribute(name = "name", description = "Name of the encoding") String encodingName)
			throws SolmeRioException {
		encoding = CommonUtils.obtainEncoding(encodingName);
	}

	/**
	 * Configuration of the filtering support.
	 */
	@ASolmeRioParameterObject
	public final RepositoryContentUpdaterFilteringSupport filteringSupport = new RepositoryContentUpdaterFilteringSupport();

	/** Extractors that can be used to fill in the {@link #tokenElementValues} */
	private final List<ITokenElementInfoExtractor> tokenElementInfoExtractors = Arrays
			.<ITokenElementInfoExtractor> asList(
					new StructuredTextElementInfoExtractorPCWORX());

	/** {@inheritDoc} */
	@Override
	protected Void processChangedEntries(List<RepositoryChangeEntry> entries)
			throws SolmeRioException {
		CCSMAssert.isNotNull(repositoryConnection,
				"Repository connection may not be null!");

		// Content is loaded and persisted before deletions are removed, so a path both modified
		// and deleted in one batch ends up removed.
		loadAndProcessRepositoryContent(entries);

		persistContent();

		removeDeletedElements(entries);

		// Hidden element connectors still store content but do not record log/file relations or
		// project changes.
		if (!hiddenElementConnector) {
			updateRepositoryLogFileIndex(entries);
			updateProjectRepositoryChangeIndex(entries);
		}
		return null;
	}

	/**
	 * Loads the repository content for changed elements and processes it,
	 * updating {@link #binaryElementValues} and {@link #tokenElementValues}
	 */
	private void loadAndProcessRepositoryContent(List<RepositoryChangeEntry> entries)
			throws StorageException, SolmeRioException {

		List<RepositoryChangeEntry> filteredEntries = CollectionUtils
				.filter(entries, this::isModifiedChangeEntry);

		List<String> paths = CollectionUtils.map(filteredEntries,
				RepositoryChangeEntry::getPath);
		if (paths.isEmpty()) {
			return;
		}

		// All entries are assumed to share the revision and branch of the first entry; the content
		// of every path is fetched at that one revision.
		CommitTreeRevision revision = new CommitTreeRevision(entries.get(0)
				.getRevision(), entries.get(0).getCommit().getBranchName());

		BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(
				getLogger(), branchRenameRules, commitTreeIndex);
		try {
			// Branch names are mapped back through the rename rules so the repository is queried
			// under its real branch name. Contents are returned in the same order as paths, which
			// the index loop relies on.
			List<byte[]> contents = repositoryConnection.getContent(paths,
					branchRenamingFacade.unrenameBranch(revision));
			for (int i = 0; i < paths.size(); ++i) {
				String uniformPath = getUniformPath(filteredEntries.get(i));
				byte[] content = contents.get(i);

				String filename = UniformPathUtils.getElementName(uniformPath);
				ELanguage language = determineLanguage(filename);

				// Simulink files are kept as binary content even though a language is known.
				if (language != null && language != ELanguage.SIMULINK) {
					insertTokenElement(uniformPath, content, language);
				} else {
					binaryElementValues.add(uniformPath, content);
				}
			}
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Adds a token element with the given content to
	 * {@link #tokenElementValues}
	 */
	private void insertTokenElement(String uniformPath, byte[] content,
			ELanguage language) throws SolmeRioException {

		ITokenElementInfoExtractor tokenElementInfoExtractor = null;

		// The first extractor accepting the file wins; if none does, the text is decoded and
		// filtered generically.
		for (ITokenElementInfoExtractor extractor : tokenElementInfoExtractors) {
			if (extractor.canExtractFromSourceFile(language, content,
					uniformPath, getLogger())) {
				tokenElementInfoExtractor = extractor;
				break;
			}
		}

		if (tokenElementInfoExtractor != null) {
			BasicTokenElementInfo info = tokenElementInfoExtractor
					.getElementInfo(language, content, uniformPath, getLogger());
			tokenElementValues.add(uniformPath, info);
		} else {
			String textContent = getTextContent(content);
			List<Deletion> deletions = filteringSupport.determineDeletions(
					uniformPath, textContent, language);

			BasicTokenElementInfo info = new BasicTokenElementInfo(uniformPath,
					language, textContent, deletions,
					determineDetails(uniformPath));

			tokenElementValues.add(uniformPath, info);
		}
	}

	/**
	 * Return the content of the files as string. If a BOM is detected, it is
	 * removed and the encoding of the BOM is used; otherwise the configured
	 * {@link #encoding} is used. Line breaks are normalized to "\n".
	 */
	private String getTextContent(byte[] content) throws AssertionError {
		EByteOrderMark bom = EByteOrderMark.determineBOM(content);

		String result;
		if (bom != null) {
			try {
				// The BOM bytes are skipped so they do not end up as a character at the start of
				// the text.
				int offset = bom.getBOMLength();
				result = new String(content, offset, content.length - offset,
						bom.getEncoding());
			} catch (UnsupportedEncodingException e) {
				throw new AssertionError("UTF encoding not supported?", e);
			}

		} else {
			result = new String(content, encoding);
		}

		// Normalizing to "\n" gives the same text for files differing only in line ending style.
		return StringUtils.replaceLineBreaks(result, "\n");
	}

	/** Determines details for the given file */
	private List<TokenElementDetailBase> determineDetails(String uniformPath) {
		List<TokenElementDetailBase> details = new ArrayList<TokenElementDetailBase>();
		if (hiddenElementConnector) {
			details.add(new HiddenTokenElementDetail());
		}
		if (DependencyAnalysisFactory.isProjectModule(uniformPath)) {
			details.add(new ProjectModuleTokenElementDetail());
		}
		return details;
	}

	/**
	 * Determines the language for the given filename using the
	 * {@link ELanguage} enum with some exceptions made in cases when text files
	 * are needed.
	 */
	private static ELanguage determineLanguage(String filename) {
		// Lower-casing makes name and extension matching case-insensitive, e.g. "README.TXT"
		// matches ".txt".
		filename = filename.toLowerCase();
		if (!filename.contains(".")) {
			// filenames without an extension are treated as C++
			return ELanguage.CPP;
		}

		// The explicit text names and extensions take precedence over the language derived from
		// the extension.
		if (KNOWN_TEXT_FILE_NAMES.contains(filename)
				|| StringUtils.endsWithOneOf(filename,
						KNOWN_TEXT_FILE_EXTENSIONS)) {
			return ELanguage.LINE;
		} else {
			return ELanguage.fromPath(filename);
		}
	}

	/**
	 * Checks if the given change is included by the repository connection and
	 * the include/exclude patterns and is not a deletion.
	 */
	private boolean isModifiedChangeEntry(RepositoryChangeEntry changeEntry) {
		CCSMAssert.isNotNull(changeEntry, "Change entry may not be null!");
		// Deletions are excluded because there is no content to fetch; they are handled by
		// removeDeletedElements.
		return repositoryConnection.isIncluded(changeEntry.getPath())
				&& patternSupport.isIncluded(changeEntry.getPath())
				&& changeEntry.getChangeType() != ERepositoryChangeType.DELETE;
	}

	/** Persists the loaded content to the indexes */
	private void persistContent() throws StorageException {
		// Empty batches are skipped so the indexes are not called without values.
		if (!binaryElementValues.isEmpty()) {
			binaryElementIndex.setValues(binaryElementValues);
		}
		if (!tokenElementValues.isEmpty()) {
			tokenElementindex.setValues(tokenElementValues);
		}
	}

	/** Removes deleted elements from the values indexes */
	private void removeDeletedElements(List<RepositoryChangeEntry> entries)
			throws StorageException {
		List<String> deletedPaths = new ArrayList<String>();
		for (RepositoryChangeEntry change : entries) {
			// Deletions are filtered with the include/exclude patterns, which loading also
			// applies in addition to repositoryConnection.isIncluded.
			if (change.getChangeType() == ERepositoryChangeType.DELETE
					&& patternSupport.isIncluded(change.getPath())) {
				deletedPaths.add(getUniformPath(change));
			}
		}

		if (!deletedPaths.isEmpty()) {
			// Deleted paths are removed from both indexes since the element could have been stored
			// in either.
			tokenElementindex.removeValues(deletedPaths);
			binaryElementIndex.removeValues(deletedPaths);
		}
	}

	/** Updates the index storing repository log/element relation */
	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> entries)
			throws StorageException {
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<RepositoryLogFileEntry>();
		for (RepositoryChangeEntry entry : entries) {
			// Every entry, deletions included, is recorded so the log shows the commit that
			// removed a file.
			boolean deleted = entry.getChangeType() == ERepositoryChangeType.DELETE;
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(entry
					.getCommit(), getUniformPath(entry), deleted));
		}
		logFileIndex.insertEntries(repositoryLogFileEntries);
	}

	/**
	 * Updates the root repository change index and the commit tree and updates
	 * the default branch name in the commit descriptor index.
	 */
	private void updateProjectRepositoryChangeIndex(
			List<RepositoryChangeEntry> entries) throws StorageException {

		List<RepositoryChangeEntry> newEntries = new ArrayList<RepositoryChangeEntry>();
		for (RepositoryChangeEntry entry : entries) {
			// Entries are rewritten with uniform paths for the project-wide index.
			newEntries.add(new RepositoryChangeEntry(getUniformPath(entry),
					getUniformOriginPath(entry), entry));
		}
		projectChangeIndex.addChangedFiles(newEntries);

		CommitTree commitTree = commitTreeIndex.loadTree();
		// The commit tree is merged after the changed files are added, and the default branch name
		// is then taken from the resulting repository status.
		projectChangeIndex.mergeCommitTree(commitTree);
		commitDescriptorIndex.setDefaultBranchName(projectChangeIndex
				.getRepositoryStatus().getMainBranchName());
	}
}
