/*
 * Connects an Artifactory repository to the commit-tree indexing. expandCommitTree lists the
 * matching artifacts, groups their paths by branch and revision (a timestamp part taken from the
 * path, or else the creation time), records each revision's archive list in the archive index and
 * adds unseen revisions as tree nodes. The archives are downloaded and unzipped only when
 * getChangeSet or crawl first needs a revision. Each entry is stored as a path with a content
 * hash, so change sets come from comparing the path-to-hash maps of a revision and its first
 * parent. getContent does not trigger that download, so it returns stored content only for
 * revisions that crawl or getChangeSet have already brought into the index.
 */
package com.melnevo.index.repository.artifactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Artifactory repository connections. */
public class ArtifactoryRepositoryConnection extends RepositoryConnectionBase {

	/**
	 * A unique identifier for an artifactory revision where multiple artifacts
	 * have the same revision part.
	 */
	private static class ArtifactoryRevision extends CommitTreeRevision {

		/** Version. */
		private static final long serialVersionUID = 1L;

		/** Timestamp where the artifact was suspected to be created. */
		private final long timestamp;

		/** Constructor. */
		public ArtifactoryRevision(String revision, String branchName, long timestamp) {
			super(revision, branchName);
			this.timestamp = timestamp;
		}

		/** Return timestamp. */
		public long getTimestamp() {
			return timestamp;
		}
	}

	/** Information about the repository. */
	private final ArtifactoryRepositoryInfo repositoryInfo;

	/** The timestamp corresponding to the start date. */
	private final long startTimestamp;

	/** The timestamp corresponding to the end date. */
	private final long endTimestamp;

	/** Constructor. */
	protected ArtifactoryRepositoryConnection(String connectionIdentifier,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport,
			ArtifactoryRepositoryInfo repositoryInfo) throws RepositoryException {
		super(connectionIdentifier, codePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);
		this.repositoryInfo = repositoryInfo;

		// Both bounds feed the inclusive range test in buildRevisionToPathMap; 0 and
		// Long.MAX_VALUE are the widest values a long timestamp can take there.
		startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0L);
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// The result is always present and comes from the same cached interpretation of the
		// revision string that buildRevisionToPathMap and buildChangeSet use.
		return Optional.of(repositoryInfo.getCachedTimestampInterpretation(revision));
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		// A slash is appended only when the URL lacks one, so the repository name is joined with
		// exactly one separator.
		return StringUtils.ensureEndsWith(repositoryInfo.getAccountCredentials().url, "/") + repositoryInfo.repositoryName;
	}

	/** {@inheritDoc} */
	@Override
	public void expandCommitTree(ICommitTree commitTree) throws RepositoryException {

		// Lists the repository's items, filtered by the configured name and path search patterns.
		List<SimpleArtifactoryClient.ItemData> dataItems = repositoryInfo.createClient()
				.findItems(repositoryInfo.repositoryName, repositoryInfo.getNameSearchPatterns(),
						repositoryInfo.getPathSearchPatterns(), 0L);

		SetMap<ArtifactoryRevision, String> pathsByRevision = buildRevisionToPathMap(dataItems);
		Set<CommitTreeRevision> existingRevisions = extractExistingRevisions(commitTree);

		// Process new and updated revisions
		for (ArtifactoryRevision revision : CollectionUtils.sort(pathsByRevision.getKeys(),
				Comparator.comparingLong(ArtifactoryRevision::getTimestamp))) {
			// Revisions are walked in ascending timestamp order, so when a node is added, the
			// revisions of its branch with earlier timestamps have already been handled.
			boolean hadUpdate;
			try {
				// Stores the sorted archive list and returns true only when it differs from the
				// stored one, so a revision seen for the first time always reports an update.
				hadUpdate = repositoryInfo.archiveIndex.updateArchivesForRevision(revision.getRevision(),
						pathsByRevision.getCollection(revision));
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}

			// A revision already in the tree whose archive list changed has stale analysis. The
			// rollback point for its branch is one millisecond before its timestamp (1000 gives
			// 999), so the revision itself falls after that point.
			if (existingRevisions.contains(revision)) {
				if (hadUpdate) {
					throw new RepositoryNeedsRollbackException(
							"Artifacts for revision " + revision + " changed after processing.",
							Collections.singletonMap(revision.getBranchName(), revision.getTimestamp() - 1));
				}
			} else {
				// The parent is the latest revision the tree holds for the same branch; the first
				// revision on a branch gets no parent.
				List<CommitTreeRevision> parentRevisions = Collections.emptyList();
				String parentRevision = commitTree.getLatestContainedRevisionByBranch().get(revision.getBranchName());
				if (parentRevision != null) {
					parentRevisions = Collections
							.singletonList(new CommitTreeRevision(parentRevision, revision.getBranchName()));
				}
				commitTree.addNode(revision, revision.getTimestamp(), parentRevisions);
			}
		}
	}

	/** Create map from revisions to artifact paths. */
	private SetMap<ArtifactoryRevision, String> buildRevisionToPathMap(List<SimpleArtifactoryClient.ItemData> dataItems)
			throws RepositoryException {
		SetMap<ArtifactoryRevision, String> pathsByRevision = new SetMap<>();
		for (SimpleArtifactoryClient.ItemData item : dataItems) {
			String branchName = repositoryInfo.determineBranchName(item.getFullPath());
			// Items on branches outside the branch patterns are skipped, unless the branch is the
			// main branch.
			if (!isBranchNameIncludedOrMainBranch(branchName)) {
				continue;
			}
			// When the path has a timestamp part, its interpreted time replaces the creation time.
			// Otherwise the revision is the creation time in decimal, e.g. 1700000000000 gives
			// revision "1700000000000".
			String revision = repositoryInfo.determineTimestampPart(item.getFullPath());
			long timestamp = item.getCreationTimestamp();
			if (revision != null) {
				timestamp = repositoryInfo.getCachedTimestampInterpretation(revision);
			} else {
				revision = Long.toString(timestamp);
			}
			// Items that map to an equal revision key share that key's set of paths, which is how
			// several artifacts make up one revision.
			if (timestamp >= startTimestamp && timestamp <= endTimestamp) {
				pathsByRevision.add(new ArtifactoryRevision(revision, branchName, timestamp), item.getFullPath());
			}
		}
		return pathsByRevision;
	}

	/** Extract set of existing commits. */
	private static Set<CommitTreeRevision> extractExistingRevisions(ICommitTree commitTree) throws RepositoryException {
		try {
			// These revisions are used to tell already processed revisions from new ones.
			return commitTree.getAllNodes().stream().map(node -> node.getRevision()).collect(Collectors.toSet());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {

		try {
			// Downloads any unprocessed archive of the revision before its paths are read, so the
			// map is complete.
			ensureRevisionInIndex(revision.getRevision());
			Map<String, byte[]> currentContent = repositoryInfo.archiveIndex
					.getAllPathsForRevision(revision.getRevision());

			// Get parent files
			Map<String, byte[]> parentContent = Collections.emptyMap();

			// if there is a parent
			if (!parentRevisions.isEmpty()) {
				// Only the first parent is compared. With no parent, every current path is
				// reported as an ADD.
				String firstParentRevision = parentRevisions.get(0).getRevision();
				ensureRevisionInIndex(firstParentRevision);
				parentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(firstParentRevision);
			}

			return buildChangeSet(revision, currentContent, parentContent);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}

	}

	/** Returns the change set for the given file hashes in the given revisions. */
	private RepositoryChangeSet buildChangeSet(CommitTreeRevision revision, Map<String, byte[]> currentContent,
			Map<String, byte[]> parentContent) throws RepositoryException {
		// Paths found only in the current revision are ADD, paths found only in the parent are
		// DELETE, and paths in both with differing hashes are EDIT. For example, parent {a:h1,
		// b:h2} and current {b:h3, c:h4} give ADD c, DELETE a and EDIT b.
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(),
						repositoryInfo.getCachedTimestampInterpretation(revision.getRevision())),
				"Melnevo", "Artifactory import of " + revision.getRevision(), codePatternSupport, 0);
		for (String path : CollectionUtils.differenceSet(currentContent.keySet(), parentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
		}

		for (String path : CollectionUtils.differenceSet(parentContent.keySet(), currentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
		}

		for (String path : CollectionUtils.intersectionSet(parentContent.keySet(), currentContent.keySet())) {
			byte[] oldHash = parentContent.get(path);
			byte[] newHash = currentContent.get(path);

			// Arrays.equals compares hash contents, not array identity.
			if (!Arrays.equals(oldHash, newHash)) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
			}
		}
		return repositoryChangeset;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			ensureRevisionInIndex(revision.getRevision());
			// Returns the same path set that getChangeSet would compare.
			return repositoryInfo.archiveIndex.getAllPathsForRevision(revision.getRevision()).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Ensures that all content for the requested revision is in the index. */
	private void ensureRevisionInIndex(String revision) throws StorageException, RepositoryException {
		// The archive names are the list that expandCommitTree recorded for this revision.
		List<String> archives = repositoryInfo.archiveIndex.getArchivesForRevision(revision);
		for (String archive : archives) {
			ensureArchiveInIndex(archive, revision);
		}
	}

	/** Ensure that the archive has been successfully added. */
	private void ensureArchiveInIndex(String archive, String revision) throws StorageException, RepositoryException {
		// The processed flag is keyed by archive name alone, so an archive already marked is not
		// downloaded again.
		if (repositoryInfo.archiveIndex.isArchiveProcessed(archive)) {
			return;
		}
		String prefix = repositoryInfo.determineFilePrefix(archive);
		byte[] zipContent = repositoryInfo.createClient().getArtifact(repositoryInfo.repositoryName, archive);
		// The whole archive is held in memory, and its entries are read one after another from the
		// same stream.
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipContent))) {
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				processAndStoreZipEntry(revision, zis, zipEntry, prefix);
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		// The archive is marked only after every entry is stored. An IOException leaves it
		// unmarked, so the next call processes the whole archive again.
		repositoryInfo.archiveIndex.setArchiveProcessed(archive);
	}

	/** Parse and store the given zip entry in the archive index. */
	private void processAndStoreZipEntry(String revision, ZipInputStream zis, ZipEntry zipEntry, String prefix)
			throws IOException, StorageException {
		String entryPath = zipEntry.getName();
		// Check suffix if necessary
		if (repositoryInfo.hasPathSuffix()) {
			// Entries that do not start with the suffix are dropped, and the rest lose it. For
			// example, suffix "src/" and entry "src/a/B.java" give "a/B.java".
			if (!entryPath.startsWith(repositoryInfo.getPathSuffix())) {
				return;
			}
			entryPath = StringUtils.stripPrefix(entryPath, repositoryInfo.getPathSuffix());
		}
		// Include patterns are tested on the stripped entry path, before the archive's file prefix
		// is added.
		if (!isIncluded(entryPath)) {
			return;
		}
		String path = UniformPathUtils
				.cleanPath(UniformPathUtils.concatenate(new String[] { prefix, entryPath }));
		// Reads only the current entry, up to where the ZipInputStream ends that entry.
		byte[] content = FileSystemUtils.readStreamBinary(zis);
		repositoryInfo.archiveIndex.setContent(revision, path, content);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		try {
			// Reads stored content as it stands; this call does not download archives first.
			return repositoryInfo.archiveIndex.getContent(revision.getRevision(), paths);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getMainBranchName() {
		return repositoryInfo.mainBranchName;
	}

	@Override
	public void close() {
		// Releases resources through the shared repository info.
		repositoryInfo.close();
	}

}
